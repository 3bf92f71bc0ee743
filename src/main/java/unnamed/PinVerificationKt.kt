/*
 * Implements a four-digit PIN entry screen with an on-screen keypad, automatic verification and a
 * timed lockout. PinVerificationScreen keeps the entered text, error message, failed-attempt
 * count, lock flag, remaining lock time, busy flag and selected key as remembered MutableState
 * objects and hands them to PinVerificationContent. handlePinInput edits the entered text for one
 * key press. Each change of that text relaunches a verification effect that, once four characters
 * are present, compares them with correctPin and reports the result to PinAttemptManager. A second
 * effect, keyed on the lock flag, polls PinAttemptManager every second while it reports a lock and
 * then unlocks the screen.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Does nothing while busy is true, so the keypad is frozen during a check. Digits 0..9 are
 * appended only below four characters: "127" plus key 5 gives "1275", and a further digit is then
 * dropped. Key 10 removes the last character if there is one, and every other key value is
 * ignored. Any accepted edit clears errorText, so a failure message disappears as soon as the user
 * types again.
 */
private fun processPinKey(busy: MutableState<Boolean>, pinText: MutableState<String>, errorText: MutableState<String?>, key: Int) {
    if (!readBusy(busy)) {
        if (key in 0..9) {
            if (getPinValue(pinText).length < 4) {
                writePinText(pinText, getPinValue(pinText) + key)
                writeErrorText(errorText, null)
            }
        } else if (key == 10 && getPinValue(pinText).length > 0) {
            writePinText(pinText, getPinValue(pinText).dropLast(1))
            writeErrorText(errorText, null)
        }
    }
}


/**
 * Each helper from here on only reads or writes the value of the MutableState it is given. Writing
 * that value is what makes Compose recompose its readers and relaunch effects keyed on it.
 */
private fun getPinValue(state: MutableState<String>): String = state.value

private fun readLockedOut(state: MutableState<Boolean>): Boolean = state.value

private fun writeLockedOut(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readElapsed(state: MutableState<Long>): Long = state.value

private fun writeElapsed(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAttemptCount(state: MutableState<Int>): Int = state.value

private fun writePinText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeAttemptCount(state: MutableState<Int>, value: Int) {
    state.value = value
}


private fun readEnteredText(state: MutableState<String?>): String? = state.value

private fun writeErrorText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readAttemptIndex(state: MutableState<Int>): Int = state.value

private fun writeAttemptIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

/** Procesa una pulsación del teclado: dígito (0-9) o borrado (10). */
internal fun handlePinInput(busy: MutableState<Boolean>, pinText: MutableState<String>, errorText: MutableState<String?>, key: Int) = processPinKey(busy, pinText, errorText, key)


/**
 * This is a second layer of accessors, each forwarding to the matching read or write helper above.
 * setAttemptIndex and setAttemptCount both write an Int state in the same way.
 */
private fun getPinText(state: MutableState<String>): String = getPinValue(state)

private fun isLockedOut(state: MutableState<Boolean>): Boolean = readLockedOut(state)

private fun setLockedOut(state: MutableState<Boolean>, value: Boolean) {
    writeLockedOut(state, value)
}

private fun getElapsed(state: MutableState<Long>): Long = readElapsed(state)

private fun setElapsed(state: MutableState<Long>, value: Long) {
    writeElapsed(state, value)
}

private fun isBusy(state: MutableState<Boolean>): Boolean = readBusy(state)

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    writeBusy(state, value)
}

private fun getAttemptCount(state: MutableState<Int>): Int = readAttemptCount(state)

private fun setPinText(state: MutableState<String>, value: String) {
    writePinText(state, value)
}

private fun setAttemptCount(state: MutableState<Int>, value: Int) {
    writeAttemptCount(state, value)
}

private fun getEnteredPin(state: MutableState<String?>): String? = readEnteredText(state)

private fun setErrorText(state: MutableState<String?>, value: String?) {
    writeErrorText(state, value)
}

private fun getAttemptIndex(state: MutableState<Int>): Int = readAttemptIndex(state)

private fun setAttemptIndex(state: MutableState<Int>, value: Int) {
    writeAttemptIndex(state, value)
}

/**
 * Each callWithN forwards to invokeWithN, which calls the given function with the constant N, and
 * callNoArg runs a parameterless callback. This way every digit key passes its own value to the
 * same onKeyPress.
 */
private fun callWith8(function: (Int) -> Unit) = invokeWith8(function)

private fun callWith3(function: (Int) -> Unit) = invokeWith3(function)

private fun callWith6(function: (Int) -> Unit) = invokeWith6(function)

private fun callNoArg(function: () -> Unit) = invokeNoArg(function)

private fun callWith0(function: (Int) -> Unit) = invokeWith0(function)

private fun callWith4(function: (Int) -> Unit) = invokeWith4(function)

private fun callWith1(function: (Int) -> Unit) = invokeWith1(function)

private fun callWith2(function: (Int) -> Unit) = invokeWith2(function)

private fun callWith5(function: (Int) -> Unit) = invokeWith5(function)

private fun callWith9(function: (Int) -> Unit) = invokeWith9(function)

private fun callWith7(function: (Int) -> Unit) = invokeWith7(function)

@Composable
fun NumericKey(
    text: String,
    selected: Boolean,
    size: Dp,
    fontSize: TextUnit,
    secondary: Boolean = false,
    onClick: () -> Unit
) {
    // size comes first, so the fill, the border and the click area all cover the same square.
    // Selection wins over secondary: a selected key gets the highlight fill and a 3 dp border.
    // Otherwise a secondary key gets its own fill, and every unselected key has a 1 dp border.
    Box(
        modifier = Modifier.size(size)
            .background(if (selected) Color(0xFF9C27B0) else if (secondary) Color(0xFF6A1B9A) else Color(0xFF2A2A2A), RoundedCornerShape(12.dp))
            .border(if (selected) 3.dp else 1.dp, Color(if (selected) 0xFFAB47BC else 0xFF444444), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(text = text, color = Color.White, fontSize = fontSize, fontWeight = FontWeight.Bold) }
}

@Composable
fun PinKeypad(
    selectedKey: Int,
    keySize: Dp,
    fontSize: TextUnit,
    spacing: Dp,
    onKeyPress: (Int) -> Unit,
    onDelete: () -> Unit,
) {
    // Lays out rows 1-2-3, 4-5-6 and 7-8-9 plus a bottom row, with spacing used both between rows
    // and between keys.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(spacing)) {
        Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
            NumericKey("1", selectedKey == 1, keySize, fontSize, onClick = { callWith1(onKeyPress) })
            NumericKey("2", selectedKey == 2, keySize, fontSize, onClick = { callWith2(onKeyPress) })
            NumericKey("3", selectedKey == 3, keySize, fontSize, onClick = { callWith3(onKeyPress) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
            NumericKey("4", selectedKey == 4, keySize, fontSize, onClick = { callWith4(onKeyPress) })
            NumericKey("5", selectedKey == 5, keySize, fontSize, onClick = { callWith5(onKeyPress) })
            NumericKey("6", selectedKey == 6, keySize, fontSize, onClick = { callWith6(onKeyPress) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
            NumericKey("7", selectedKey == 7, keySize, fontSize, onClick = { callWith7(onKeyPress) })
            NumericKey("8", selectedKey == 8, keySize, fontSize, onClick = { callWith8(onKeyPress) })
            NumericKey("9", selectedKey == 9, keySize, fontSize, onClick = { callWith9(onKeyPress) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
            // Selection indices equal the digit for 1 to 9, but the delete key is highlighted for
            // selectedKey 10 and the 0 key for 11. A click on 0 still passes 0 to onKeyPress, and
            // delete calls onDelete rather than onKeyPress.
            NumericKey("←", selectedKey == 10, keySize, fontSize, secondary = true, onClick = { callNoArg(onDelete) })
            NumericKey("0", selectedKey == 11, keySize, fontSize, onClick = { callWith0(onKeyPress) })
            // The box is the same size as a key, so 0 stays in the middle column under 8.
            Box(modifier = Modifier.size(keySize)) // empty spacer
        }
    }
}

@Composable
fun PinVerificationScreen(
    sectionName: String,
    sectionCve: String,
    correctPin: String,
    onPinCorrect: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val enteredPin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // The attempt count and lock flag are read from PinAttemptManager only on first composition.
    // Later updates come from the two effects below.
    val tries = remember { mutableStateOf(PinAttemptManager.getFailedAttempts(context, sectionCve)) }
    val isBlocked = remember { mutableStateOf(PinAttemptManager.isLocked(context, sectionCve)) }
    val remainingLockMillis = remember { mutableStateOf(0L) }
    val pinBusy = remember { mutableStateOf(false) }
    // Starts at 1, which highlights the 1 key.
    val selectedKey = remember { mutableStateOf(1) }

    // Created here so they survive recomposition; this screen only passes them on to the content.
    val rootFocusRequester = remember { FocusRequester() }
    val verticalScrollState = rememberScrollState()

    // The effect restarts whenever the flag flips. When the flag is true, whether from the first
    // read or from a failed check, it runs the polling loop. Resetting the flag to false at the
    // end relaunches the effect once more, and that run does nothing.
    LaunchedEffect(isLockedOut(isBlocked)) {
        if (isLockedOut(isBlocked)) {
            // Polls once per second and shows the remaining lock time until the manager reports
            // the lock is over. remainingLockMillis keeps its last value after the loop ends.
            while (PinAttemptManager.isLocked(context, sectionCve)) {
                setElapsed(remainingLockMillis, PinAttemptManager.getRemainingLockTime(context, sectionCve))
                delay(1000)
            }
            setLockedOut(isBlocked, false)
            // The count is reloaded from the manager so the shown value matches its state after
            // the lock.
            setAttemptIndex(tries, PinAttemptManager.getFailedAttempts(context, sectionCve))
        }
    }

    // Auto-verify when 4 digits are entered
    LaunchedEffect(getPinText(enteredPin)) {
        // The effect is cancelled and restarted on every edit of the text. Only a four-character
        // text starts a check, and the busy flag stops a second check from starting while one
        // runs.
        val pin = getPinText(enteredPin)
        if (pin.length == 4 && !isBusy(pinBusy)) {
            setBusy(pinBusy, true)
            // The 300 ms pause lets the fourth digit show before the result. Input is ignored
            // meanwhile because processPinKey checks busy, and the text is read again after the
            // pause.
            delay(300)
            if (getPinText(enteredPin) == correctPin) {
                // On success the attempts are reset and busy is left true, so the keypad stays
                // frozen after onPinCorrect.
                PinAttemptManager.resetAttempts(context, sectionCve)
                onPinCorrect()
            } else {
                // The count is re-read after registering the failure, and the manager's lock state
                // then picks the message. If this failure makes the manager report a lock,
                // isBlocked becomes true and the lockout effect starts polling.
                PinAttemptManager.registerFailedAttempt(context, sectionCve)
                setAttemptIndex(tries, PinAttemptManager.getFailedAttempts(context, sectionCve))
                if (PinAttemptManager.isLocked(context, sectionCve)) {
                    setLockedOut(isBlocked, true)
                    setErrorText(error, "Demasiados intentos fallidos")
                } else setErrorText(error, "PIN incorrecto")
                // Clearing the text relaunches this effect with an empty string, which does
                // nothing. Busy is released last, so new digits are accepted again only after the
                // reset.
                setPinText(enteredPin, "")
                setBusy(pinBusy, false)
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The state objects, not their values, are passed, so the content can both read and write
        // them.
        PinVerificationContent(
            focusRequester = rootFocusRequester,
            onBack = onBack,
            isLockedOut = isBlocked,
            isBusy = pinBusy,
            selectedKey = selectedKey,
            enteredPin = enteredPin,
            errorMessage = error,
            scrollState = verticalScrollState,
            remainingLockMillis = remainingLockMillis,
            message = sectionName,
            failedAttempts = tries
        )
    }
}

/**
 * These fixed-argument invokers sit behind callWithN, and each one passes its own digit to the
 * keypad callback.
 */
private fun invokeWith1(function: (Int) -> Unit) {
    function(1)
}

private fun invokeWith2(function: (Int) -> Unit) {
    function(2)
}

private fun invokeWith3(function: (Int) -> Unit) {
    function(3)
}

private fun invokeWith4(function: (Int) -> Unit) {
    function(4)
}

private fun invokeWith5(function: (Int) -> Unit) {
    function(5)
}

private fun invokeWith6(function: (Int) -> Unit) {
    function(6)
}

private fun invokeWith7(function: (Int) -> Unit) {
    function(7)
}

private fun invokeWith8(function: (Int) -> Unit) {
    function(8)
}

private fun invokeWith9(function: (Int) -> Unit) {
    function(9)
}

/**
 * Behind callNoArg, this is used for the delete key's onDelete callback.
 */
private fun invokeNoArg(function: () -> Unit) {
    function()
}

private fun invokeWith0(function: (Int) -> Unit) {
    function(0)
}
