package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SeekOnTapHandler(
    private val duration: Long,
    private val onSeek: (Long) -> Unit,
    private val width: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = SeekCallbackAdapter(duration, onSeek, width, 0)
        )
    }

    companion object {
        internal fun seekToTapPosition(
            duration: Long,
            onSeek: (Long) -> Unit,
            width: MutableState<Float>,
            offset: Offset
        ) {
            // Skipped until a positive value is read from width and duration is known.
            if (readProgress(width) > 0f && duration > 0) {
                // Tap x is mapped in proportion to that value. For width 400, duration 60000 and x
                // 100, the seek goes to 15000.
                val seekPos = (duration * (offset.x / readProgress(width))).toLong()
                // Taps past either edge are clamped to 0..duration.
                onSeek(seekPos.coerceIn(0, duration))
            }
        }
    }
}
