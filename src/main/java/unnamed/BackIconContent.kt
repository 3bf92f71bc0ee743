/*
 * Draws a white, auto-mirrored back arrow labelled "Volver", either as an object called like a
 * function or as a plain composable function; both are 20 dp when their flag is true and 24 dp
 * otherwise.
 */
package unnamed

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// The same icon as BackIconContent, held as an object that draws it when invoked.
class BackIconContentLambda(
    private val isCompact: Boolean
) {
    /**
     * As an operator invoke, an instance is called as instance() during composition; isCompact is
     * fixed when the object is built.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            modifier = Modifier.size(if (isCompact) 20.dp else 24.dp),
            tint = Color.White
        )
    }
}

@Composable
internal fun BackIconContent(isSmall: Boolean) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Volver",
        modifier = Modifier.size(if (isSmall) 20.dp else 24.dp),
        tint = Color.White
    )
}
