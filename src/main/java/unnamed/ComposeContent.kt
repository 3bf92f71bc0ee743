/*
 * Holds the root composable, which calls SuperTVApp, and layout params that fill the parent in
 * both directions.
 */
package unnamed

import android.view.ViewGroup
import androidx.compose.runtime.Composable

/** What MainActivity shows. */
object ComposeContent {
    val mainContent: @Composable () -> Unit = { SuperTVApp() }
}

object ContentLayout {
    val defaultParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
}
