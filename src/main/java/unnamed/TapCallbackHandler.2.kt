package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handler de `pointerInput` que invoca `onTap` en cada toque.
 */
class TapCallbackHandler(
    private val onTap: () -> Unit
) : PointerInputEventHandler {
    /**
     * detectTapGestures keeps looping while the block runs, so onTap fires on every tap, not just
     * the first.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { onTap() }
    }
}
