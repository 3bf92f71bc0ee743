package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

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
