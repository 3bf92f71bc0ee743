/*
 * Scrolls a channel list so the selected channel sits near the top with two items before it,
 * clamping at both ends of the current category's list.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvatro.btv11.viewmodel.LiveTVUiState
import kotlin.collections.getOrNull

internal class ScrollToSelectedChannel(
    private val listState: LazyListState,
    private val uiState: State<LiveTVUiState>,
    private val categoryIndex: MutableState<Int>,
    private val channelIndex: MutableState<Int>
) {

    suspend fun run() {
        val currentCategory = uiState.readUiState().categories.getOrNull(categoryIndex.value)
        val itemCount = currentCategory?.contenido?.size ?: 0
        // A missing category at categoryIndex, or an empty one, means nothing to scroll.
        if (itemCount <= 0) return

        // Example with 20 items: channel 1 scrolls to 0, channel 10 scrolls to 8, and channel 18
        // (at least 17) scrolls to 14.
        val targetIndex = when {
            channelIndex.value <= 2 -> 0
            channelIndex.value >= itemCount - 3 -> maxOf(0, itemCount - 6)
            else -> maxOf(0, channelIndex.value - 2)
        }
        listState.animateScrollToItem(index = targetIndex, scrollOffset = 0)
    }
}
