/*
 * Shows the bold white PIN-verification title, with its font size picked in the same flag order as
 * the back button: 13sp when wide and tall, 14sp when wide, 16sp when small, otherwise 18sp.
 */
package unnamed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun PinTitleText(isWide: Boolean, isTall: Boolean, isSmall: Boolean) {
    Text(
        text = "Verificación de PIN",
        color = Color.White,
        fontSize = when {
            isWide && isTall -> 13.sp
            isWide -> 14.sp
            isSmall -> 16.sp
            else -> 18.sp
        },
        fontWeight = FontWeight.Bold
    )
}
