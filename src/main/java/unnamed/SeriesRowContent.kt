/*
 * Builds the cards of one horizontal series row by adding one lazy item per entry of the
 * category's list to whatever LazyListScope it is applied to. Focus is shared through two
 * MutableIntStates, one for the row and one for the item, that each card both reads and writes. A
 * card is highlighted only when both states equal its own row and item index. Gaining focus stores
 * that pair and scrolls this row's listState, and a click hands the card's series to
 * onSeriesClick.
 */
package unnamed

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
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

import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.models.SeriesCategory
import com.zalvatro.btv11.viewmodel.SeriesViewModel

import kotlinx.coroutines.launch

/**
 * Contenido de una fila de series: una tarjeta por serie con póster, título, año y clasificación.
 * La tarjeta enfocada se agranda y se resalta con un borde.
 */
internal class SeriesRowContent(
    private val category: SeriesCategory,
    private val rowIndex: Int,
    private val isCompact: Boolean,
    private val viewModel: SeriesViewModel,
    private val listState: LazyListState,
    private val onSeriesClick: (Series) -> Unit,
    private val focusedRow: MutableIntState,
    private val focusedItem: MutableIntState,
) : (LazyListScope) -> Unit {

    /**
     * with(scope) makes the items call register cards on the list passed in, so this object can be
     * used wherever a LazyListScope content lambda is expected.
     */
    override fun invoke(scope: LazyListScope) = with(scope) {
        // The list is read once per invocation: the item count is its size at that moment, and
        // each card indexes this same list. An empty list adds no cards.
        val lista = category.contenido
        // With a null key, cards are identified by position, so remembered state such as the scale
        // animation stays with an index rather than a series if the list changes. Every card has
        // the same null content type. The card sizes of 140×210 and 180×270 dp both keep a 2:3
        // poster ratio.
        items(
            count = lista.size,
            key = null,
            contentType = { _ -> null },
            itemContent = { itemIndex ->
                val serie = lista[itemIndex]
                val isFocused = rowIndex == focusedRow.intValue && itemIndex == focusedItem.intValue
                val scale by animateFloatAsState(if (isFocused) 1.05f else 1f, tween(200), label = "escala_serie")
                val scope = rememberCoroutineScope()
                Box(
                    modifier = Modifier
                        .width(if (isCompact) 140.dp else 180.dp)
                        .height(if (isCompact) 210.dp else 270.dp)
                        .scale(scale)
                        .onFocusChanged { state ->
                            if (state.isFocused) {
                                // Both writes are state writes, so every card reading them
                                // recomposes. Focusing item 3 of row 1 sets (1, 3): that card
                                // grows to 1.05 over 200 ms and the previously focused card
                                // shrinks back to 1. Scaling is applied at draw time, so
                                // neighbouring cards do not move.
                                focusedRow.intValue = rowIndex
                                focusedItem.intValue = itemIndex
                                // onFocusChanged cannot suspend, so the scroll runs in a
                                // coroutine of the card's composition, which has the frame clock
                                // the animation needs and ends with the card. It scrolls this
                                // row's list so the focused card sits at the start.
                                scope.launch { listState.animateScrollToItem(itemIndex) }
                            }
                        }
                        .focusable()
                        .clickable { onSeriesClick(serie) }
                        .border(
                            width = if (isFocused) 3.dp else 0.dp,
                            color = if (isFocused) Color(0xFFAB47BC) else Color.Transparent,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.DarkGray),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Poster values starting with "http" (which includes https) are used as given.
                    // Any other value is appended to a fixed base address, so "abc.jpg" becomes
                    // the base followed by "abc.jpg". Crop fills the whole card and cuts off the
                    // overflow. The image is drawn first so the caption sits on top of it.
                    AsyncImage(
                        model = if (serie.poster.startsWith("http")) serie.poster
                                else "https://media.example/posters/" + serie.poster,
                        contentDescription = serie.tituloLatino,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    // The caption band sits at the bottom and is only as tall as its text. Its
                    // gradient runs from transparent to black, which keeps the white text readable
                    // over any poster.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(
                                Brush.verticalGradient(
                                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f), Color.Black)
                                )
                            )
                            .padding(8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Stacks the title above the year-and-rating line.
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Long titles take at most two lines and end with an ellipsis. Compact
                            // cards use smaller type here and in the line below.
                            Text(
                                text = serie.tituloLatino,
                                color = Color.White,
                                fontSize = if (isCompact) 12.sp else 14.sp,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                            // Fixed 4 dp gap between the title and the year line.
                            Spacer(modifier = Modifier.height(4.dp))
                            // The 6 dp spacing only appears when a rating badge follows the year.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The year is shown as stored, in the same accent colour as the
                                // focus border.
                                Text(
                                    text = serie.anio,
                                    color = Color(0xFFAB47BC),
                                    fontSize = if (isCompact) 10.sp else 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // An empty rating string drops the badge, leaving the year alone
                                // on its line.
                                if (serie.clasificacion.isNotEmpty()) {
                                    // The border is applied before the padding, so the outline
                                    // encloses the 4 by 2 dp inset around the rating text.
                                    Text(
                                        text = serie.clasificacion,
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
            }
        )
    }
}
