/*
 * Renders movies as focusable poster cards and lays them out in horizontally scrolling category
 * rows that can be driven by keys as well as clicks. MovieRow owns the row's scroll state and one
 * FocusRequester per composed item. When initialIndex changes, it scrolls to that item and asks it
 * for focus. It also marks that item selected when it passes it down to MovieCard. MovieCard
 * enlarges and borders itself when selected or focused. Enter opens the movie; a click reports the
 * index through onMovieSelected and then opens it.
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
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
import com.zalvatro.btv11.data.models.Movie
import kotlinx.coroutines.launch

@Composable
public fun MovieCard(
    movie: Movie,
    selected: Boolean,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
    onSelect: () -> Unit
) {
    // Local focus flag set by onFocusChanged; ORed with selected so a selected card stays
    // highlighted even after focus moves elsewhere.
    var isFocused by remember { mutableStateOf(false) }
    // Animates over 200 ms between 1.0 and 1.15, so a 180 dp wide card draws about 207 dp wide
    // when highlighted.
    val scale by animateFloatAsState(
        targetValue = if (selected || isFocused) 1.15f else 1.0f,
        animationSpec = tween(durationMillis = 200),
        label = "scale"
    )
    // Keyed on movie so the URL is rebuilt only when a different movie is passed. Values beginning
    // with "http", which includes "https", are used as-is; anything else goes through
    // UrlBuilder.build with the poster base. The check is case-sensitive.
    val posterUrl = remember(movie) {
        val p = movie.poster
        if (p.startsWith("http")) {
            p
        } else {
            UrlBuilder.build("https://media.example/posters/", p)
        }
    }
    // Both size pairs keep a 2:3 poster ratio (180x270 and 144x216), which ContentScale.Crop fills
    // without letterboxing.
    val cardWidth = ResponsiveSizes.responsiveDp(180.dp, 144.dp)
    val cardHeight = ResponsiveSizes.responsiveDp(270.dp, 216.dp)
    val cornerRadius = ResponsiveSizes.responsiveDp(8.dp, 6.dp)
    Box(
        modifier = Modifier
            .width(cardWidth)
            .height(cardHeight)
            .graphicsLayer {
                // The scale is read inside the layer block and only affects drawing, not the
                // measured size. Neighbouring cards therefore do not shift, and the enlarged card
                // can overlap the row spacing.
                this.scaleX = scale
                this.scaleY = scale
            }
            .focusRequester(focusRequester)
            .onFocusChanged({ focusState ->
                isFocused = focusState.isFocused
            })
            .focusable()
            .onKeyEvent({ event ->
                event.type == KeyEventType.KeyDown && event.key == Key.Enter && run {
                    // Only an Enter key-down is consumed, and it calls onClick without onSelect.
                    // Every other key returns false and propagates, so directional navigation
                    // still reaches the focus system.
                    onClick(); true
                }
            })
            .clickable(onClick = { onSelect(); onClick() }),
        contentAlignment = Alignment.Center
    ) {
        // The image fills the whole card and is clipped to the same rounded shape used by the
        // border and the overlay.
        AsyncImage(
            model = posterUrl,
            contentDescription = movie.tituloLatino,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(cornerRadius))
                .then(
                    if (selected || isFocused) {
                        // Border appears under the same condition as the scale-up: selected or
                        // focused.
                        Modifier.border(
                            width = ResponsiveSizes.responsiveDp(3.dp, 2.dp),
                            color = Color(0xFFAB47BC),
                            shape = RoundedCornerShape(cornerRadius)
                        )
                    } else {
                        // An empty Modifier keeps the then() chain unchanged when the card is not
                        // highlighted.
                        Modifier
                    }
                ),
            contentScale = ContentScale.Crop
        )
        // Gradient runs from transparent to 70% black starting 100 px down (pixels, not dp),
        // darkening the lower part so the white title stays readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(cornerRadius))
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)),
                        startY = 100f
                    )
                )
        )
        // Text block is pinned to the card's bottom-start corner, over the darkest part of the
        // gradient.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(ResponsiveSizes.responsiveDp(12.dp, 10.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Titles wrap to at most two lines and then end in an ellipsis.
            Text(
                text = movie.tituloLatino,
                color = Color.White,
                fontSize = ResponsiveSizes.responsiveSp(14.sp, 11.sp),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(modifier = Modifier.height(ResponsiveSizes.responsiveDp(4.dp, 3.dp)))
            Row(
                horizontalArrangement = Arrangement.spacedBy(ResponsiveSizes.responsiveDp(8.dp, 6.dp)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = movie.anio,
                    color = Color(0xFFAB47BC),
                    fontSize = ResponsiveSizes.responsiveSp(12.sp, 10.sp),
                    fontWeight = FontWeight.SemiBold
                )
                // Border is applied before padding, so the padding sits inside the outline and
                // forms a small badge around the classification.
                Text(
                    text = movie.clasificacion,
                    color = Color(0xFFAB47BC),
                    fontSize = ResponsiveSizes.responsiveSp(11.sp, 9.sp),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .border(
                            width = ResponsiveSizes.responsiveDp(1.dp, 0.8.dp),
                            color = Color(0xFFAB47BC),
                            shape = RoundedCornerShape(ResponsiveSizes.responsiveDp(3.dp, 2.dp))
                        )
                        .padding(
                            horizontal = ResponsiveSizes.responsiveDp(4.dp, 3.dp),
                            vertical = ResponsiveSizes.responsiveDp(2.dp, 1.5.dp)
                        )
                )
            }
        }
    }
}

@Composable
public fun MovieRow(
    categoryName: String,
    movies: List<Movie>,
    initialIndex: Int,
    onMovieSelected: (Int) -> Unit,
    onMovieClick: (Movie) -> Unit
) {
    // The same state object is handed to LazyRow so the effect below can scroll it.
    val rowState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Restarts whenever initialIndex changes. An index outside the list, for example -1 or any
    // value for an empty list, skips scrolling.
    LaunchedEffect(initialIndex) {
        if (initialIndex in movies.indices) {
            // Runs in the composition-scoped coroutine scope rather than the effect's own scope,
            // so restarting the effect does not cancel a scroll already in progress. The negative
            // offset leaves the target short of the row's leading edge instead of flush against
            // it.
            scope.launch {
                rowState.animateScrollToItem(
                    index = initialIndex,
                    scrollOffset = -200
                )
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = ResponsiveSizes.responsiveDp(12.dp, 10.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = categoryName,
            color = Color.White,
            fontSize = ResponsiveSizes.responsiveSp(18.sp, 14.sp),
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = ResponsiveSizes.responsiveDp(48.dp, 38.dp))
        )
        Spacer(modifier = Modifier.height(ResponsiveSizes.responsiveDp(12.dp, 10.dp)))
        LazyRow(
            state = rowState,
            contentPadding = PaddingValues(horizontal = ResponsiveSizes.responsiveDp(48.dp, 38.dp)),
            horizontalArrangement = Arrangement.spacedBy(ResponsiveSizes.responsiveDp(16.dp, 13.dp)),
        ) {
            // Items are generated by position so that idx can be reported through onMovieSelected
            // and compared with initialIndex.
            items(movies.size) { idx ->
                val movie = movies[idx]
                // One requester is remembered per composed item slot and handed to its card.
                val itemFocusRequester = remember { FocusRequester() }
                // Only the item at initialIndex requests focus. Items off screen are not composed
                // yet, so they request focus once the scroll brings them into composition.
                LaunchedEffect(initialIndex) {
                    if (idx == initialIndex) {
                        itemFocusRequester.requestFocus()
                    }
                }
                // Selection follows initialIndex alone. The highlight moves on a click only if the
                // caller feeds the index from onMovieSelected back in as initialIndex.
                MovieCard(
                    movie = movie,
                    selected = idx == initialIndex,
                    focusRequester = itemFocusRequester,
                    onClick = { onMovieClick(movie) },
                    onSelect = { onMovieSelected(idx) }
                )
            }
        }
    }
}
