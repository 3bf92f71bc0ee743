package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapCallbackHandler(
    private val onTap: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tap offset is dropped, so a tap anywhere inside the area fires onTap exactly once.
        detectTapGestures(
            onTap = TapCallbackAdapter(0, onTap)
        )
    }

    companion object {
        internal fun invokeOnTap(onTap: () -> Unit, offset: Offset) {
            onTap()
        }
    }
}
