/*
 * Shows the Spanish close label inside a row in two forms: a class that holds the compact flag and
 * a top-level function that takes it; both use 12sp or 14sp.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class CloseButtonLabel(
	private val compact: Boolean
) {

	@Composable
	fun RowScope.Content() {
		Text(
			text = "Cerrar",
			fontSize = if (compact) 12.sp else 14.sp
		)
	}
}

@Composable
fun RowScope.CloseButtonLabel(compact: Boolean) {
    Text("Cerrar", fontSize = if (compact) 12.sp else 14.sp)
}
