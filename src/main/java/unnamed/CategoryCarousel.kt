package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalvatro.btv11.data.models.Section
import com.zalvatro.btv11.viewmodel.HomeUiState

/**
 * A card of Home's carousel (a section) or of the sub-sections screen. Home names its fields
 * cve/url/tipo/iconType/seccionColor and the sub-sections screen logo/type/icon/color; where a
 * caller leaves the second name out it takes the first one's value, so a card reads either.
 */
data class Category(
    val cve: String = "",
    val name: String,
    val url: String = "",
    val tipo: String = "",
    val pin: String = "",
    val api: String,
    val iconType: String = "",
    val seccionColor: Color = Color(0xFF9C27B0),
    val logo: String = url,
    val type: String = tipo,
    val order: String = "0",
    val icon: String = iconType,
    val color: Color = seccionColor
)

/**
 * The cards in a row that scrolls to keep the selected one in view. A click selects the card and
 * opens it, as in CenteredSubSections.
 */
@Composable
fun CategoryCarousel(
    categories: List<Category>,
    selectedIndex: Int,
    onCategorySelected: (Int) -> Unit,
    onCategoryClick: (Category) -> Unit
) {
    val isCompact = ResponsiveSizes.isCompact()
    val listState = rememberLazyListState()

    LaunchedEffect(selectedIndex) {
        listState.animateScrollToItem(selectedIndex)
    }

    LazyRow(
        state = listState,
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = if (isCompact) 30.dp else 48.dp),
        horizontalArrangement = Arrangement.spacedBy(if (isCompact) 16.dp else 24.dp)
    ) {
        itemsIndexed(categories) { index, category ->
            SmallImageCategoryCard(
                category = category,
                isSelected = index == selectedIndex,
                onClick = {
                    onCategorySelected(index)
                    onCategoryClick(category)
                },
                isCompact = isCompact
            )
        }
    }
}

// LambdaDispatcher kind 3, Home's card click: opens the section the card was made from, looked up
// in the latest sections.
internal fun onCategoryClick(homeState: State<Any?>, onSectionSelected: (Section) -> Unit, category: Category) {
    val section = (homeState.value as HomeUiState).sections.find { it.cve == category.cve }
    if (section != null) {
        onSectionSelected(section)
    }
}
