/*
 * Draws the dialog that asks whether to resume an episode or start it over, with smaller padding,
 * icon and text when compact is true. The two buttons share selectedIndex: each button's focus
 * callback writes its own index (0 for resume, 1 for restart) when it gains focus, and each
 * composition reads the index back to mark which button is focused. Arrow keys move real focus
 * between the buttons through the two focus requesters, Down from resume and Up from restart, and
 * that focus change fires the callbacks that update the index. Losing focus never writes, so the
 * index keeps the last button that gained focus.
 */
package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ContinueWatchingDialogContent(
    compact: Boolean,
    duration: Long,
    position: Long,
    resumeRequester: FocusRequester,
    onResume: () -> Unit,
    restartRequester: FocusRequester,
    onRestart: () -> Unit,
    selectedIndex: MutableIntState
) {
    Column(
        modifier = Modifier.padding(if (compact) 24.dp else 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(if (compact) 56.dp else 64.dp),
            tint = Color(0xFFAB47BC)
        )
        Spacer(modifier = Modifier.height(if (compact) 12.dp else 16.dp))
        Text(
            text = "¿Cómo quieres ver este episodio?",
            color = Color.White,
            fontSize = if (compact) 16.sp else 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // Skipped when duration is zero or negative, so the percentage never divides by zero. For
        // example, position 45000 and duration 60000 give 0.75, shown as 75 after truncation
        // toward zero.
        if (duration > 0L) {
            Spacer(modifier = Modifier.height(if (compact) 6.dp else 8.dp))
            Text(
                text = "Has visto el " + ((position.toFloat() / duration) * 100).toInt() + "%",
                color = Color(0xFFAB47BC),
                fontSize = if (compact) 12.sp else 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
        Spacer(modifier = Modifier.height(if (compact) 24.dp else 32.dp))
        // Reading intValue here makes the composition depend on selectedIndex, so a focus change
        // recomposes both buttons with updated focused flags.
        val resumeEnabled = readSelectedIndex(selectedIndex) == 0
        // remember keeps the same callback objects across recompositions, built from the
        // selectedIndex and requesters seen in the first composition.
        DialogButton(
            text = "Continuar viendo",
            icon = Icons.Default.PlayArrow,
            isFocused = resumeEnabled,
            isSelected = false,
            isSmallScreen = compact,
            focusRequester = resumeRequester,
            onClick = onResume,
            onFocusChanged = remember { IndexChangeLambda(selectedIndex, 0) },
            onKeyEvent = remember { DownArrowFocusHandler(restartRequester) }
        )
        Spacer(modifier = Modifier.height(if (compact) 12.dp else 16.dp))
        val restartEnabled = readSelectedIndex(selectedIndex) == 1
        DialogButton(
            text = "Empezar desde el principio",
            icon = Icons.Default.Refresh,
            isFocused = restartEnabled,
            isSelected = true,
            isSmallScreen = compact,
            focusRequester = restartRequester,
            onClick = onRestart,
            onFocusChanged = remember { IndexChangeLambda(selectedIndex, 1) },
            onKeyEvent = remember { UpArrowFocusHandler(resumeRequester) }
        )
    }
}

/**
 * These are the entry points used by IndexChangeLambda, and each one forwards to the private
 * setter for its index.
 */
internal fun restartSelectedChanged(selectedIndex: MutableIntState, changed: Boolean) {
    restartSelected(selectedIndex, changed)
}

internal fun resumeSelectedChanged(selectedIndex: MutableIntState, changed: Boolean) {
    resumeSelected(selectedIndex, changed)
}

/**
 * Writes only when focus is gained; a false value, meaning focus was lost, leaves the index as it
 * was.
 */
private fun resumeSelected(selectedIndex: MutableIntState, changed: Boolean) {
    if (changed) {
        writeSelectedIndex(selectedIndex, 0)
    }
}

private fun restartSelected(selectedIndex: MutableIntState, changed: Boolean) {
    if (changed) {
        writeSelectedIndex(selectedIndex, 1)
    }
}

private fun readSelectedIndex(selectedIndex: MutableIntState): Int = selectedIndex.intValue

private fun writeSelectedIndex(selectedIndex: MutableIntState, value: Int) {
    selectedIndex.intValue = value
}

/** Focus callback of one dialog button: index 0 is resume, 1 is restart. */
private class IndexChangeLambda(
    private val selectedIndex: MutableIntState,
    private val index: Int
) : (Boolean) -> Unit {
    /**
     * Any index other than 0 is handled as the restart button.
     */
    override fun invoke(focused: Boolean) {
        if (index == 0) resumeSelectedChanged(selectedIndex, focused) else restartSelectedChanged(selectedIndex, focused)
    }
}
