/*
 * Draws a back icon button for series screens and for movies screens. On click, the button first
 * resets the view model's saved pagination to zero and then calls onBack.
 */
package unnamed

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalvatro.btv11.viewmodel.MoviesViewModel
import com.zalvatro.btv11.viewmodel.SeriesViewModel

/**
 * Contenido interno del botón de retroceso.
 */
@Composable
internal fun BackButtonContent(
    model: SeriesViewModel,
    onBack: () -> Unit,
    isSmall: Boolean
) {
    // The lambda is keyed on model and onBack. It is reused across recompositions and rebuilt only
    // when either of them changes, so IconButton keeps a stable onClick.
    val onBackClick: () -> Unit = remember(model, onBack) {
        {
            // Resetear el estado guardado antes de volver
            model.updatePagination(0, 0, 0)
            // onBack runs after updatePagination(0, 0, 0), so the reset is requested before the
            // caller leaves the screen.
            onBack()
        }
    }

    IconButton(
        onClick = onBackClick
    ) {
        // The icon is 20 dp on small layouts and 24 dp otherwise, tinted white.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            modifier = Modifier.size(if (isSmall) 20.dp else 24.dp),
            tint = Color.White
        )
    }
}

@Composable
internal fun BackButtonContent(
    model: MoviesViewModel,
    onBack: () -> Unit,
    isSmall: Boolean
) {
    // Same reset-then-back order as the series overload. Here the icon is drawn by BackIconContent
    // with the same isSmall flag.
    IconButton(
        onClick = remember(model, onBack) {
            {
                // Reset the stored position before leaving the screen
                model.updatePagination(0, 0, 0)
                onBack()
            }
        },
    ) {
        BackIconContent(isSmall)
    }
}
