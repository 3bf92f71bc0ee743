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
            onTap = TapCallback(seekingState, pausedState, hideState, 0)
        )
    }

    companion object {
        internal fun toggleWhenNotBlocked(
            seekingState: MutableState<Boolean>,
            pausedState: MutableState<Boolean>,
            hideState: MutableState<Boolean>,
            offset: Offset
        ) {
            // A tap flips the hide flag only while neither seeking nor paused. Otherwise
            // visibility stays as it is, and the offset plays no part.
            if (!readSeekingFlag(seekingState) && !readPausedFlag(pausedState)) {
                writeHideFlag(hideState, !readFlagAlt(hideState))
            }
        }
    }
}
