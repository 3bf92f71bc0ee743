package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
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
            // A zero stored value would divide by zero and a zero duration leaves nothing to seek,
            // so either case ignores the tap.
            if (fraction > 0 && durationMs > 0) {
                val tapFraction = (offset.x / fraction).toFloat()
                // For example, value 400, tap at x 100 and duration 60000 ms give 0.25 and 15000
                // ms; coerceIn clamps taps beyond either edge.
                val seekMs = (durationMs * tapFraction).toLong().coerceIn(0L, durationMs)
                onSeek(seekMs)
            }
        }
    }
}
