package unnamed

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalvatro.btv11.viewmodel.MoviesViewModel

@Composable
internal fun BackButtonContent(
    model: MoviesViewModel,
    onBack: () -> Unit,
    isSmall: Boolean
) {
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
