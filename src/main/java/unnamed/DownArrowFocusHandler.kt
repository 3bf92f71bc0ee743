/*
 * Key listener for the resume button that moves focus to the given requester when the Down arrow
 * is pressed.
 */
package unnamed

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class DownArrowFocusHandler(
    private val requester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = handleKeyEvent(keyEvent)

    private fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        var handled = false
        // Returning true consumes the press. Key releases and all other keys return false, so they
        // pass on to other handlers.
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionDown) {
            requester.requestFocus()
            handled = true
        }
        return handled
    }
}
