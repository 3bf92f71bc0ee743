/*
 * Adds one list item holding a spacer and, below it, the bold purple "Subtítulos" heading. When
 * compact is true it uses 8.dp spacing, 4.dp padding and 12.sp text instead of 12.dp, 6.dp and
 * 14.sp.
 */
package unnamed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun LazyListScope.SubtitleHeader(compact: Boolean) {
    item {
        Spacer(Modifier.height(if (compact) 8.dp else 12.dp))
        Text(
            "Subtítulos",
            modifier = Modifier.padding(vertical = if (compact) 4.dp else 6.dp),
            color = Color(0xFFAB47BC),
            fontSize = if (compact) 12.sp else 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

}
