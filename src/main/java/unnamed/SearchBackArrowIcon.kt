/*
 * Draws a white back arrow at 20 dp when compact and 24 dp otherwise.
 */
package unnamed

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SearchBackArrowIcon(compact: Boolean) {
    // The auto-mirrored variant flips horizontally in right-to-left layouts, so the arrow points
    // toward the start edge in either direction.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Volver",
        modifier = Modifier.size(if (compact) 20.dp else 24.dp),
        tint = Color.White
    )
}
