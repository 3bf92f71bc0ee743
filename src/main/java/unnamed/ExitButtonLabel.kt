/*
 * Renders a bold white "Salir" label for a row-scoped content slot such as a button's; the compact
 * flag shrinks the text from 15 sp to 13 sp.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ExitButtonLabel(
    private val compact: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("Salir", color = Color.White, fontSize = if (compact) 13.sp else 15.sp, fontWeight = FontWeight.Bold)
    }
}
