/*
 * Key listener for the restart button that sends focus back to the given requester when the Up
 * arrow is pressed.
 */
package unnamed

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class UpArrowFocusHandler(
    private val requester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = handleKeyEvent(keyEvent)

    private fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        var handled = false
        // Only the key-down phase counts; releases return false and propagate.
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionUp) {
            requester.requestFocus()
            // Returning true consumes the press so other handlers do not see it; all other keys
            // return false.
            handled = true
        }
        return handled
    }
}
