/*
 * Draws a grey close icon described as a delete action, at 18 dp when compact and 20 dp otherwise.
 */
package unnamed

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SearchHistoryDeleteIcon(compact: Boolean) {
    // Unlike the white icons beside it, this one uses a fixed opaque grey tint.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Eliminar",
        modifier = Modifier.size(if (compact) 18.dp else 20.dp),
        tint = Color(0xFF666666)
    )
}
