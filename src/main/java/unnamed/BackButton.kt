/*
 * Draws a white back-arrow icon button that calls onClick when pressed and sizes the icon from
 * three layout flags. The first matching case wins, so a wide and tall layout gets 18dp even when
 * isSmall is also set, and with no flag set the icon is 24dp.
 */
package unnamed

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BackButton(onClick: () -> Unit, isWide: Boolean, isTall: Boolean, isSmall: Boolean) {
    IconButton(onClick = onClick) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            modifier = Modifier.size(
                when {
                    isWide && isTall -> 18.dp
                    isWide -> 20.dp
                    isSmall -> 22.dp
                    else -> 24.dp
                }
            ),
            tint = Color.White
        )
    }
}
