/*
 * Holds one shared composable that draws a fixed bold white label, sized by responsiveSp from a
 * 16sp and a 13sp option.
 */
package unnamed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object SuspendedScreenSingletons {
    val content: @Composable () -> Unit = {
        Text(
            "Servicio Suspendido",
            color = Color.White,
            fontSize = responsiveSp(16.sp, 13.sp),
            fontWeight = FontWeight.Bold
        )
    }
}
