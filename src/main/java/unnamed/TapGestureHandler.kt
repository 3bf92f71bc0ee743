package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// A single tap runs onSingleTap, a double tap onDoubleTap.
internal class TapGestureHandler(
    private val onDoubleTap: () -> Unit,
    private val onSingleTap: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With onDoubleTap passed, a tap is held back until no second tap follows.
        detectTapGestures(
            onDoubleTap = { onDoubleTap() },
            onTap = {
                onSingleTap()
            }
        )
    }

    companion object {
        // The onTap body as LambdaDispatcher kind 0 runs it; the tap position is not used.
        fun onTapAt(onDoubleTap: () -> Unit, onSingleTap: () -> Unit, offset: Offset) {
            onSingleTap()
        }
    }
}

suspend fun PointerInputScope.handleTapGestures(
    isSettingsOpen: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    controlsVisible: MutableState<Boolean>
) {
    detectTapGestures(onTap = {
        if (!isSettingsOpen.value && errorMsg.value == null) {
            controlsVisible.value = !controlsVisible.value
        }
    })
}
