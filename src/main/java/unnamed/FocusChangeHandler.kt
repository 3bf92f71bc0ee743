/*
 * Handles focus changes for one movie item. When the item gains focus, it writes its category and
 * movie indices into the shared states and stores them in the view model's pagination.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusState
import com.zalvatro.btv11.viewmodel.MoviesViewModel

internal class FocusChangeHandler(
    private val categoryIndex: Int,
    private val movieIndex: Int,
    private val model: MoviesViewModel,
    private val listState: LazyListState,
    private val categoryIndexState: MutableIntState,
    private val movieIndexState: MutableIntState
) : (FocusState) -> Unit {
    override operator fun invoke(focusState: FocusState) {
        // Losing focus does nothing, so the last focused item's indices stay in place.
        if (focusState.isFocused) {
            categoryIndexState.setCategoryIndex(categoryIndex)
            movieIndexState.setMovieIndex(movieIndex)
            // The list's first visible index is read at the moment of focus.
            model.updatePagination(categoryIndex, movieIndex, listState.firstVisibleItemIndex)
        }
    }
}
