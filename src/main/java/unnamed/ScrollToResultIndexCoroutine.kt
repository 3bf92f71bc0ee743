package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

/**
 * Animates until the result just above the selected one (clamped at 0) is aligned at the list
 * top, so one earlier result stays in view.
 */
suspend fun ScrollToResultIndexCoroutine(listState: LazyListState, resultIndex: MutableIntState) {
    listState.animateScrollToItem(maxOf(0, getResultIndex(resultIndex) - 1), 0)
}
