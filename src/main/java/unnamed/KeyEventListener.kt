/*
 * Maps key presses onto a twelve-key PIN keypad. While neither locked nor busy, arrow keys move
 * the focused key, Enter or the center key submits it through handlePinInput, and Back or Escape
 * call onBack. All state lives in MutableState holders supplied by the caller, so focus changes
 * show wherever they are read.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class KeyEventListener(
    private val onBack: () -> Unit,
    private val isLocked: MutableState<Boolean>,
    private val isBusy: MutableState<Boolean>,
    private val selectedKey: MutableState<Int>,
    private val pinText: MutableState<String>,
    private val errorText: MutableState<String?>
) : (KeyEvent) -> Boolean {
    /**
     * Returning true tells the caller the event was consumed.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean = handleKeyEvent(keyEvent)

    // Focus moves over a keypad of 12 keys laid out in rows of 3
    fun handleKeyEvent(keyEvent: KeyEvent): Boolean =
        when {
            // Key-up events, and key-downs while busy but unlocked, fall through to false.
            keyEvent.type == KeyEventType.KeyDown && !readLocked(isLocked) && !readBusy(isBusy) -> {
                when (keyEvent.key) {
                    Key.DirectionRight -> {
                        // Keys 3, 6, 9 and 12 end a row, so Right stops there, yet true is still
                        // returned so the edge press is consumed.
                        if (readSelectedKey(selectedKey) % 3 != 0) {
                            writeSelectedKey(selectedKey, readSelectedKey(selectedKey) + 1)
                        }
                        true
                    }
                    Key.DirectionLeft -> {
                        // Keys 1, 4, 7 and 10 start a row.
                        if (readSelectedKey(selectedKey) % 3 != 1) {
                            writeSelectedKey(selectedKey, readSelectedKey(selectedKey) - 1)
                        }
                        true
                    }
                    Key.DirectionDown -> {
                        // Example: Down from 8 moves to 11, while Down from 11 leaves it there,
                        // since only keys up to 9 have a row below.
                        if (readSelectedKey(selectedKey) <= 9) {
                            writeSelectedKey(selectedKey, readSelectedKey(selectedKey) + 3)
                        }
                        true
                    }
                    Key.DirectionUp -> {
                        // Only keys 4 and above have a row above, so Up from 2 leaves it there.
                        if (readSelectedKey(selectedKey) > 3) {
                            writeSelectedKey(selectedKey, readSelectedKey(selectedKey) - 3)
                        }
                        true
                    }
                    Key.Enter, Key.DirectionCenter -> {
                        // Key 11 sends digit 0, keys 10 and 12 both send 10, and a focus outside 1
                        // to 12 sends -1.
                        val digit = when (val focused = readSelectedKey(selectedKey)) {
                            in 1..9 -> focused
                            11 -> 0
                            10, 12 -> 10
                            else -> -1
                        }
                        submitDigit(isBusy, pinText, errorText, digit)
                        true
                    }
                    Key.Back, Key.Escape -> {
                        onBack()
                        true
                    }
                    else -> false
                }
            }

            // While locked, Back and Escape still call onBack, and every other key returns false.
            keyEvent.type == KeyEventType.KeyDown && readLocked(isLocked) -> {
                when (keyEvent.key) {
                    Key.Back, Key.Escape -> {
                        onBack()
                        true
                    }
                    else -> false
                }
            }

            else -> false
        }
}

private fun readLocked(state: MutableState<Boolean>): Boolean = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun readSelectedKey(state: MutableState<Int>): Int = state.value

private fun writeSelectedKey(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun submitDigit(busy: MutableState<Boolean>, pinText: MutableState<String>, errorText: MutableState<String?>, key: Int) =
    handlePinInput(busy, pinText, errorText, key)
