/*
 * Adds a single item to a LazyListScope holding the bold purple "Audio" heading; compact picks the
 * smaller sizes, 4.dp vertical padding and 12.sp text, instead of 6.dp and 14.sp.
 */
package unnamed

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// =========================
// SECTION HEADERS
// =========================

fun LazyListScope.AudioHeader(compact: Boolean) {
    item {
        Text(
            "Audio",
            modifier = Modifier.padding(vertical = if (compact) 4.dp else 6.dp),
            color = Color(0xFFAB47BC),
            fontSize = if (compact) 12.sp else 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
