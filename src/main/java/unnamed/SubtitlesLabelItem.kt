/*
 * Draws the subtitles section header as a lazy list item: a gap, then bold text in the same color
 * as the audio header, and every size is smaller when compact.
 */
package unnamed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SubtitlesLabelItem(
	private val compact: Boolean
) {

	@Composable
	fun LazyItemScope.Content() {
		// The audio header has no spacer, so only this header gets a gap from the item before it:
		// 8dp when compact, otherwise 12dp.
		Spacer(modifier = Modifier.height(if (compact) 8.dp else 12.dp))
		Text(
			text = "Subtítulos",
			modifier = Modifier.padding(vertical = if (compact) 4.dp else 6.dp),
			color = Color(0xFFAB47BC),
			fontSize = if (compact) 12.sp else 14.sp,
			fontWeight = FontWeight.Bold
		)
	}
}
