/*
 * Builds one lazy-list row per index from the channels list and the selected and playing indices,
 * and hands the drawing to ModernChannelRow.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalvatro.btv11.data.models.Channel

internal class ChannelItemContent(
    private val channels: List<Channel>,
    private val selectedIndex: Int,
    private val playingIndex: Int,
    private val isCompact: Boolean,
    private val onIndexClick: (Int) -> Unit,
    private val onIndexSelected: (Int) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within channels. A row can be both selected and playing.
        val channel = channels[index]
        val isSelected = index == selectedIndex
        val isPlaying = index == playingIndex
        // A click reports the index to onIndexClick first, then to onIndexSelected.
        ModernChannelRow(channel, isSelected, isPlaying, isCompact) {
            onIndexClick(index)
            onIndexSelected(index)
        }
    }
}
