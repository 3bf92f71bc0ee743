/*
 * Scrolls a lazy list to the stored movie position, but only for the category at the stored
 * category index and only when that category has content.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import com.zalvatro.btv11.data.models.MovieCategory

internal class ScrollToCategoryEffect(
    private val index: Int,
    private val category: MovieCategory,
    private val listState: LazyListState,
    private val compact: Boolean,
    private val categoryIndex: MutableIntState,
    private val movieIndex: MutableIntState
) {
    suspend operator fun invoke() {
        if (index == categoryIndex.getCategoryIndex() && category.contenido.isNotEmpty()) {
            // A negative offset leaves the item that many pixels below the list's start, and
            // compact layouts use the smaller gap.
            val offset = if (compact) -150 else -200
            listState.animateScrollToItem(movieIndex.getMovieIndex(), offset)
        }
    }
}
