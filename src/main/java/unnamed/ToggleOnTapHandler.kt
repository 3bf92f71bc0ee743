/*
 * Flips hideState on each tap, but only while neither seekingState nor pausedState is set. The
 * pointer handler installs a TapCallback, which forwards each tap to the companion function; that
 * function checks the two blocking flags and writes the inverted hide value.
 */
package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ToggleOnTapHandler(
    private val seekingState: MutableState<Boolean>,
    private val pausedState: MutableState<Boolean>,
    private val hideState: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = TapCallback(seekingState, pausedState, hideState)
        )
    }

    companion object {
        internal fun toggleWhenNotBlocked(
            seekingState: MutableState<Boolean>,
            pausedState: MutableState<Boolean>,
            hideState: MutableState<Boolean>,
            offset: Offset
        ) {
            // Example: with seeking false, paused false and hide false, a tap makes hide true and
            // the next tap makes it false again. With paused true, taps change nothing. The offset
            // is not read.
            if (!readSeekingFlag(seekingState) && !readPausedFlag(pausedState)) {
                writeHideFlag(hideState, !readHideFlag(hideState))
            }
        }
    }
}

/** The tap callback of [ToggleOnTapHandler]. */
internal class TapCallback(
    private val seekingState: MutableState<Boolean>,
    private val pausedState: MutableState<Boolean>,
    private val hideState: MutableState<Boolean>
) : (Offset) -> Unit {
    /**
     * Holds the three states so that each tap reads their current values.
     */
    override fun invoke(offset: Offset) =
        ToggleOnTapHandler.toggleWhenNotBlocked(seekingState, pausedState, hideState, offset)
}

private fun readSeekingFlag(state: MutableState<Boolean>) = state.value
private fun readPausedFlag(state: MutableState<Boolean>) = state.value
private fun readHideFlag(state: MutableState<Boolean>) = state.value
private fun writeHideFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
