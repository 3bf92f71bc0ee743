/*
 * Renders a horizontal row of series poster cards under a category title, driven by a selected
 * index that the caller owns. SeriesRow reads selectedIndex, scrolls its lazy list to that item,
 * and asks the matching card to take focus. Each SeriesCard enlarges and outlines itself while it
 * is selected or focused. Cards report clicks and Enter presses back through callbacks. All sizes
 * come from responsiveDp/responsiveSp, which take two values each.
 */
package unnamed

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvatro.btv11.data.models.Series
import kotlinx.coroutines.launch

/**
 * SeriesCard: poster card that scales up and shows a border while selected or focused.
 */
@Composable
fun SeriesCard(
    series: Series,
    isSelected: Boolean,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
    onSelect: () -> Unit
) {
    // Set only by onFocusChanged, so it tracks real focus apart from the caller's isSelected;
    // either flag enlarges and borders the card.
    var isHighlighted by remember { mutableStateOf(false) }
    // Animates over 200 ms between 1 and 1.15, so a 180 dp wide card is drawn about 207 dp wide
    // while highlighted.
    val scale by animateFloatAsState(
        targetValue = if (isSelected || isHighlighted) 1.15f else 1f,
        animationSpec = tween(200),
        label = "scale"
    )
    // Keyed on series, so the URL is rebuilt only when the series changes. Poster values that do
    // not start with "http" get the fixed poster base path put in front of them.
    val posterUrl = remember(series) {
        if (series.poster.startsWith("http")) series.poster 
        else "https://media.example/posters/" + series.poster
    }

    Box(
        modifier = Modifier
            .width(responsiveDp(180.dp, 144.dp))
            .height(responsiveDp(270.dp, 216.dp))
            .graphicsLayer {
                // A graphicsLayer scale changes only drawing, not layout size, so neighbouring
                // cards keep their places and the enlarged card may overlap them.
                scaleX = scale
                scaleY = scale
            }
            .focusRequester(focusRequester)
            .onFocusChanged { isHighlighted = it.isFocused }
            .focusable()
            .onKeyEvent { 
                // Only an Enter key-down is consumed (true). Other keys, such as arrows, return
                // false and pass on to focus navigation. This path calls onClick without onSelect,
                // while a click calls both.
                if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) { 
                    onClick()
                    true 
                } else false 
            }
            .clickable(onClick = { onSelect(); onClick() }),
        contentAlignment = Alignment.Center
    ) {
        // The image is cropped to fill the card and clipped to rounded corners. The purple border
        // is added after the clip, and only while the card is highlighted.
        AsyncImage(
            model = posterUrl,
            contentDescription = series.tituloLatino,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(responsiveDp(8.dp, 6.dp)))
                .then(
                    if (isSelected || isHighlighted) Modifier.border(
                        width = responsiveDp(3.dp, 2.dp),
                        color = Color(0xFFAB47BC),
                        shape = RoundedCornerShape(responsiveDp(8.dp, 6.dp))
                    ) else Modifier
                ),
            contentScale = ContentScale.Crop
        )

        // Overlay Gradient & Text
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(responsiveDp(8.dp, 6.dp)))
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.7f)
                        ),
                        startY = 100f
                    )
                )
        )

        // Anchored bottom-start, so the text sits over the dark end of the gradient, which begins
        // darkening 100 px down from the top.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(responsiveDp(12.dp, 10.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title wraps to at most two lines and then ends in an ellipsis.
            Text(
                text = series.tituloLatino,
                color = Color.White,
                fontSize = responsiveSp(14.sp, 11.sp),
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(responsiveDp(4.dp, 3.dp)))
            Row(
                horizontalArrangement = Arrangement.spacedBy(responsiveDp(8.dp, 6.dp)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = series.anio,
                    color = Color(0xFFAB47BC),
                    fontSize = responsiveSp(12.sp, 10.sp),
                    fontWeight = FontWeight.SemiBold
                )
                // The classification is drawn as an outlined chip. The border comes before the
                // padding, so the padding falls inside the outline.
                Text(
                    text = series.clasificacion,
                    color = Color(0xFFAB47BC),
                    fontSize = responsiveSp(11.sp, 9.sp),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .border(
                            width = responsiveDp(1.dp, 0.8.dp),
                            color = Color(0xFFAB47BC),
                            shape = RoundedCornerShape(responsiveDp(3.dp, 2.dp))
                        )
                        .padding(horizontal = responsiveDp(4.dp, 3.dp), vertical = responsiveDp(2.dp, 1.5.dp))
                )
            }
        }
    }
}

/**
 * SeriesRow: category title above a horizontal row of series cards.
 */
@Composable
fun SeriesRow(
    categoryName: String,
    seriesList: List<Series>,
    selectedIndex: Int,
    onSeriesSelected: (Int) -> Unit,
    onSeriesClick: (Series) -> Unit
) {
    // Kept across recompositions, so the scroll position survives while selectedIndex changes.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Auto-scroll logic: bring the selected item into view
    LaunchedEffect(selectedIndex) {
        // Skips scrolling when the index is out of range, such as -1, an empty list, or a stale
        // index after the list shrinks.
        if (selectedIndex in seriesList.indices) {
            // The scroll runs in the composition's scope rather than the effect's, so a restart of
            // the effect does not by itself cancel it.
            scope.launch {
                // A negative offset leaves the selected card 200 px in from the list's start, so
                // earlier cards stay partly in view.
                listState.animateScrollToItem(
                    index = selectedIndex,
                    scrollOffset = -200
                )
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = responsiveDp(12.dp, 10.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Its horizontal padding matches the LazyRow's content padding, so the title lines up with
        // the first card.
        Text(
            text = categoryName,
            color = Color.White,
            fontSize = responsiveSp(18.sp, 14.sp),
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = responsiveDp(48.dp, 38.dp), vertical = 0.dp)
        )

        Spacer(modifier = Modifier.height(responsiveDp(12.dp, 10.dp)))

        // Content padding instead of outer padding lets cards scroll under the edges while the
        // first and last cards still rest 48 dp in.
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = responsiveDp(48.dp, 38.dp), vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(responsiveDp(16.dp, 13.dp))
        ) {
            // Items have no keys, so each remembered FocusRequester belongs to a position and not
            // to a particular series.
            itemsIndexed(seriesList) { index, series ->
                val cardFocusRequester = remember { FocusRequester() }
                
                // Move focus to the card that matches the selected index
                LaunchedEffect(selectedIndex) {
                    // Only the matching card requests focus. A card outside the viewport is not
                    // composed yet, so its effect runs and takes focus once scrolling composes it.
                    if (index == selectedIndex) {
                        cardFocusRequester.requestFocus()
                    }
                }
                
                // isSelected is worked out again on each recomposition. onSelect reports this
                // item's index up to the caller, which owns selection.
                SeriesCard(
                    series = series,
                    isSelected = index == selectedIndex,
                    focusRequester = cardFocusRequester,
                    onClick = { onSeriesClick(series) },
                    onSelect = { onSeriesSelected(index) }
                )
            }
        }
    }
}
