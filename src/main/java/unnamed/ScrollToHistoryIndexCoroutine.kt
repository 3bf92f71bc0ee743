package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

/**
 * Animates until the history entry just above the selected one (clamped at 0) is aligned at the
 * list top, so one earlier entry stays in view.
 */
suspend fun ScrollToHistoryIndexCoroutine(listState: LazyListState, historyIndex: MutableIntState) {
    listState.animateScrollToItem(maxOf(0, getHistoryIndex(historyIndex) - 1), 0)
}
