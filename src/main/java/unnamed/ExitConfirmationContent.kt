/*
 * Builds the body of an exit confirmation: an exit icon, a title, a note that the current channel
 * will stop playing, and a row with cancel and exit buttons. The class holds the compact flag and
 * the two callbacks, and invoke lays everything out in a centred column. Every size, gap and font
 * size picks between a compact and a regular value based on isCompact.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Contenido del diálogo de confirmación de salida
 */
class ExitConfirmationContent(
    private val isCompact: Boolean,
    private val onCancel: () -> Unit,
    private val onExit: () -> Unit
) {
    /**
     * As a member extension on ColumnScope, this can be called only when an instance of this class
     * and a ColumnScope receiver are both in scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(if (isCompact) 20.dp else 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.ExitToApp,
                contentDescription = "Salir",
                modifier = Modifier.size(if (isCompact) 48.dp else 64.dp),
                tint = Color(0xFFAB47BC)
            )

            Spacer(modifier = Modifier.height(if (isCompact) 12.dp else 16.dp))

            Text(
                text = "¿Salir de TV en Vivo?",
                color = Color.White,
                fontSize = if (isCompact) 18.sp else 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(if (isCompact) 8.dp else 12.dp))

            // The subtitle is white at 70% alpha and smaller than the title, at 12 or 14 sp
            // against 18 or 22 sp.
            Text(
                text = "Se detendrá la reproducción del canal actual",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = if (isCompact) 12.sp else 14.sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(if (isCompact) 20.dp else 24.dp))

            // fillMaxWidth together with weight(1f) on each button splits the row evenly: a 300 dp
            // row with the regular 12 dp gap gives each button 144 dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (isCompact) 8.dp else 12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The click goes straight to onCancel, because this content keeps no state of its
                // own.
                Button(
                    onClick = onCancel,
                    modifier = Modifier
                        .weight(1f)
                        .height(if (isCompact) 42.dp else 48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.2f),
                        contentColor = Color.White
                    )
                ) {
                    // Builds a CancelButtonLabel with the compact flag and invokes it with the
                    // button's RowScope as its receiver.
                    CancelButtonLabel(isCompact)(this)
                }

                // This button has the same height and weight as cancel, but its container colour
                // is opaque rather than 20% white, and its click goes to onExit.
                Button(
                    onClick = onExit,
                    modifier = Modifier
                        .weight(1f)
                        .height(if (isCompact) 42.dp else 48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF6A1B9A),
                        contentColor = Color.White
                    )
                ) {
                    ExitButtonLabel(isCompact)(this)
                }
            }
        }
    }
}
