/*
 * Fills a lazy list scope with poster cards for one movie category. Each card compares its own
 * category and position against two shared mutable index states to decide whether it is selected,
 * and that choice drives its scale animation, border and border colour. Focus changes are passed
 * to FocusChangeHandler, which receives the view model, the list state and both index states.
 * Clicks are passed to MovieClickAction along with the card's movie. Each card draws a cropped
 * poster with a bottom gradient overlay that holds the title, the year and an optional
 * classification badge.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.models.MovieCategory
import com.zalvatro.btv11.viewmodel.MoviesViewModel

/**
 * Sizes depend on isCompact. A card is 140 by 210 dp when compact and 180 by 270 dp otherwise.
 */
class MovieRowBuilder(
    private val category: MovieCategory,
    private val categoryIndex: Int,
    private val isCompact: Boolean,
    private val viewModel: MoviesViewModel,
    private val listState: LazyListState,
    private val onMovieClick: (Movie) -> Unit,
    private val categoryIndexState: MutableIntState,
    private val movieIndexState: MutableIntState,
) : (LazyListScope) -> Unit {

    /**
     * Lets an instance serve directly as a LazyListScope content lambda.
     */
    override fun invoke(scope: LazyListScope) = populateRow(scope)

    /**
     * Adds one item per movie in the category. A card is selected only when categoryIndex equals
     * categoryIndexState and its position equals movieIndexState. For example, with both states at
     * 2 and 3, card 3 of row 2 eases to scale 1.05 over 200 ms, while every other card returns to
     * 1.0.
     */
    fun populateRow(lazyRow: LazyListScope) {
        // The same list is read by both the item lambda and the contentType lambda, so indices 0
        // until size stay valid for both.
        val contenido = category.contenido
        // A null key leaves items identified by position, and the contentType lambda reads the
        // indexed item before returning null.
        lazyRow.items(contenido.size, itemContent = { index ->
            val movie = contenido[index]
            val isSelected = categoryIndex == categoryIndexState.intValue && index == movieIndexState.intValue
            val movieScaleAnim = animateFloatAsState(
                targetValue = if (isSelected) 1.05f else 1.0f,
                animationSpec = tween(200),
                label = "escala_pelicula"
            )

            val cardBaseModifier = Modifier
                .width(if (isCompact) 140.dp else 180.dp)
                .height(if (isCompact) 210.dp else 270.dp)
                .scale(getAnimatedValue(movieScaleAnim))
                .onFocusChanged(FocusChangeHandler(categoryIndex, index, viewModel, listState, categoryIndexState, movieIndexState))
                .focusable()
                .clickable(onClick = MovieClickAction(onMovieClick, movie))
                .border(
                    if (isSelected) 3.dp else 0.dp,
                    if (isSelected) Color(0xFFAB47BC) else Color.Transparent,
                    RoundedCornerShape(8.dp)
                )
                .clip(RoundedCornerShape(8.dp))
                .background(Color.DarkGray)

            Box(modifier = cardBaseModifier, contentAlignment = Alignment.TopStart) {
                // A poster value beginning with "http" is used as is. Any other value is appended
                // to the fixed base address, so a bare file name becomes a full image address.
                AsyncImage(
                    model = if (movie.poster.startsWith("http")) movie.poster else "https://media.example/posters/" + movie.poster,
                    contentDescription = movie.tituloLatino,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // The overlay sits at the bottom and fades from transparent to black, which keeps
                // white text readable over any poster.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f), Color.Black)))
                        .padding(8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Long titles are cut to two lines and end with an ellipsis.
                        Text(
                            text = movie.tituloLatino,
                            color = Color.White,
                            fontSize = if (isCompact) 12.sp else 14.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Adds a small vertical gap between the title and the metadata row.
                        Spacer(modifier = Modifier.height(4.dp))
                        // Year and classification sit side by side, 6 dp apart and centred
                        // vertically.
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = movie.anio,
                                color = Color(0xFFAB47BC),
                                fontSize = if (isCompact) 10.sp else 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // An empty classification string skips the outlined badge entirely.
                            if (movie.clasificacion.length > 0) {
                                Text(
                                    text = movie.clasificacion,
                                    color = Color.White,
                                    fontSize = if (isCompact) 9.sp else 11.sp,
                                    modifier = Modifier
                                        .border(1.dp, Color.White, RoundedCornerShape(2.dp))
                                        .padding(horizontal = 4.dp, vertical = 2.dp)
                                )
                            }
                        }
                    }
                }
            }
        }, key = null, contentType = {
            // Items share a single content type
            contenido[it]
            null
        })
    }

    companion object {
        /**
         * Reads the animated value during composition, so each animation frame updates the card's
         * scale.
         */
        private val getAnimatedValue: (State<Float>) -> Float = { state -> state.value }
    }
}
