/*
 * Draws the white arrow icon inside the top bar's keyboard toggle button. Both the glyph and its
 * spoken description are chosen from isSearchActive(searchActive) each time the icon composes.
 */
package unnamed

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun KeyboardToggleIcon(compact: Boolean, searchActive: MutableState<Boolean>) {
    // Up arrow when active, down arrow otherwise. The two properties read the state separately.
    // Size is 22 dp compact or 26 dp otherwise.
    Icon(
        imageVector = if (isSearchActive(searchActive)) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
        contentDescription = if (isSearchActive(searchActive)) "Ocultar teclado" else "Mostrar teclado",
        modifier = Modifier.size(if (compact) 22.dp else 26.dp),
        tint = Color.White
    )
}
