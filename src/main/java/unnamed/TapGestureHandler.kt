package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Both callbacks run, in order, on every tap.
internal class TapGestureHandler(
    private val onDoubleTap: () -> Unit,
    private val onSingleTap: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onTap is passed, so a tap is not held back waiting for a possible second tap.
        detectTapGestures(
            onTap = {
                onDoubleTap()
                onSingleTap()
            }
        )
    }
}
