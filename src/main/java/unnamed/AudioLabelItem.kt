/*
 * Draws the bold, colored audio section header as a lazy list item, and the compact flag shrinks
 * both its padding and its font size.
 */
package unnamed

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AudioLabelItem(
	private val compact: Boolean
) {

	@Composable
	fun LazyItemScope.Content() {
		Text(
			text = "Audio",
			modifier = Modifier.padding(vertical = if (compact) 4.dp else 6.dp),
			color = Color(0xFFAB47BC),
			fontSize = if (compact) 12.sp else 14.sp,
			fontWeight = FontWeight.Bold
		)
	}
}
