/*
 * Draws a round, semi-transparent black icon button inside an animated-visibility scope; clicking
 * it sets the shared PlayerMode state to MINI through setPlayerMode.
 */
package unnamed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class MiniToggleButton(
    private val isCompact: Boolean,
    private val state: MutableState<PlayerMode>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {

        // The button is 40 dp when isCompact is true and 48 dp otherwise; the same flag goes to
        // BackIconContent.
        IconButton(
            onClick = { setMiniMode(state) },
            modifier = Modifier
                .size(if (isCompact) 40.dp else 48.dp)
                .background(Color.Black.copy(alpha = 0.6f), CircleShape)
        ) {
            BackIconContent(isCompact)
        }
    }

    /**
     * Called with the constructor's state.
     */
    private fun setMiniMode(state: MutableState<PlayerMode>) {
        setPlayerMode(state, PlayerMode.MINI)
    }
}
