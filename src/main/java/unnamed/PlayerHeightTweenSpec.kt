/*
 * Supplies a 500 ms tween for the player's height on any PlayerMode change, the same duration as
 * the width spec so both finish together.
 */
package unnamed

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal object PlayerHeightTweenSpec {

    @Composable
    operator fun invoke(segment: Transition.Segment<PlayerMode>): FiniteAnimationSpec<Dp> {
        return tween(durationMillis = 500)
    }
}
