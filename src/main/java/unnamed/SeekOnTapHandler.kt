/*
 * Turns a tap on a progress bar into a seek position in milliseconds by scaling the tap's x offset
 * against the stored bar width.
 */
package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handler de seek-on-tap. Calcula la fracción horizontal del tap sobre el
 * ancho guardado en `fractionState` y delega el seek vía `onSeek`.
 */
class SeekOnTapHandler(
    private val durationMs: Long,
    private val onSeek: (Long) -> Unit,
    private val fractionState: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            val fraction = fractionState.value
            // The width is read on every tap, so width changes take effect without restarting the
            // detector, and a zero width or duration skips the seek. For example, width 800, a tap
            // at x 200 and duration 60000 give 0.25 and a seek to 15000; a tap at x 900 gives
            // 67500, which is clamped to 60000.
            if (fraction > 0 && durationMs > 0) {
                val tapFraction = (offset.x / fraction).toFloat()
                val seekMs = (durationMs * tapFraction).toLong().coerceIn(0L, durationMs)
                onSeek(seekMs)
            }
        }
    }

    companion object {
        internal fun seekToTapPosition(
            duration: Long,
            onSeek: (Long) -> Unit,
            width: MutableState<Float>,
            offset: Offset
        ) {
            if (readProgress(width) > 0f && duration > 0) {
                val seekPos = (duration * (offset.x / readProgress(width))).toLong()
                onSeek(seekPos.coerceIn(0, duration))
            }
        }
    }
}

private fun readProgress(width: MutableState<Float>): Float = width.value
