/*
 * Animates a lazy list so the item at the stored category index sits at its start, with no offset.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

internal class ScrollToSelectedItemEffect(
    private val listState: LazyListState,
    private val categoryIndex: MutableIntState
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(categoryIndex.getCategoryIndex(), 0)
    }
}
