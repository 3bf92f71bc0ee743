package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

/**
 * Animates until the selected result is aligned at the list top.
 */
suspend fun ScrollToResultIndexCoroutine(listState: LazyListState, resultIndex: MutableIntState) {
    listState.animateScrollToItem(getResultIndex(resultIndex), 0)
}
