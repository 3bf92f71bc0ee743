package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

/**
 * Animates until the selected history entry is aligned at the list top.
 */
suspend fun ScrollToHistoryIndexCoroutine(listState: LazyListState, historyIndex: MutableIntState) {
    listState.animateScrollToItem(getHistoryIndex(historyIndex), 0)
}
