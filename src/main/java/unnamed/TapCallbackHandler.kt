/*
 * Runs a callback on every tap inside a pointerInput block, ignoring where the tap landed.
 */
package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handler de `pointerInput` que invoca `onTap` en cada toque.
 */
class TapCallbackHandler(
    private val onTap: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { onTap() }
    }

    companion object {
        /**
         * Takes an offset only to match the shape of a tap callback; the offset is never read.
         */
        internal fun invokeOnTap(onTap: () -> Unit, offset: Offset) {
            onTap()
        }
    }
}
