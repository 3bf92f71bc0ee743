/*
 * Draws a horizontally scrolling strip of category pills. CategoryTabs sets up a ScrollableTabRow
 * with a transparent container. Its tab slot gets a CategoryTabsContent built from the same list,
 * selected index and callback. Selection state is hoisted: a click only reports the tab's
 * position, so the caller must pass the new selectedIndex back for the highlight to move. The
 * compact flag shrinks padding, corner radius and text size throughout.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvatro.btv11.data.models.ChannelCategory

// Tab row content: one tab per category, the selected one highlighted.
private class CategoryTabsContent(
    private val categories: List<ChannelCategory>,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit,
    private val compact: Boolean
) {
    @Composable
    operator fun invoke() {
        // Indices are list positions, so onSelect(index) refers to categories[index]; an empty
        // list yields no tabs.
        categories.forEachIndexed { index, category ->
            Tab(
                selected = selectedIndex == index,
                onClick = { onSelect(index) },
                modifier = Modifier
                    .padding(horizontal = if (compact) 2.dp else 3.dp)
                    .clip(RoundedCornerShape(if (compact) 14.dp else 18.dp))
                    .background(
                        if (selectedIndex == index) Color(0xFF9C27B0)
                        else Color.White.copy(alpha = 0.1f)
                    )
            ) {
                // Holding the name to one line with an ellipsis keeps every pill the same height;
                // compact drops the padding from 14/6 dp to 10/4 dp.
                Text(
                    text = category.nombre,
                    modifier = Modifier.padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 4.dp else 6.dp),
                    color = Color.White,
                    fontSize = if (compact) 11.sp else 13.sp,
                    fontWeight = if (selectedIndex == index) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }

}

/**
 * Scrollable row of category tabs. No indicator or divider: each tab draws its own highlight.
 */
@Composable
fun CategoryTabs(
    categories: List<ChannelCategory>,
    selectedIndex: Int,
    isCompact: Boolean,
    onCategorySelected: (Int) -> Unit
) {
    // selectedTabIndex also lets the row scroll the chosen tab into view; zero edgePadding starts
    // the first pill flush with the edge.
    ScrollableTabRow(
        selectedTabIndex = selectedIndex,
        containerColor = Color.Transparent,
        edgePadding = 0.dp,
        indicator = {},
        divider = {},
        tabs = { CategoryTabsContent(categories, selectedIndex, onCategorySelected, isCompact)() }
    )
}
