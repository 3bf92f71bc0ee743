/*
 * Suspends while animating the list to the row from getRowIndex(selectedRowIndex), aligning that
 * row with zero offset.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scroll a la fila seleccionada.
 */
suspend fun ScrollToSelectedItem(
    listState: LazyListState,
    selectedRowIndex: androidx.compose.runtime.MutableIntState,
) {
    listState.animateScrollToItem(
        index = getRowIndex(selectedRowIndex),
        scrollOffset = 0
    )
}
