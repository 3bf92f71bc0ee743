/*
 * Renders one audio option row from list[index]. The row is marked as selected when the shared
 * main index equals its position, and a click runs a new AudioTrackSelectedAction's
 * applySelection.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class EpisodeOptionItem(
	private val list: List<EpisodeOption>,
	private val compact: Boolean,
	private val onSelect: (Int) -> Unit,
	private val selector: DefaultTrackSelector,
	private val mainIndex: MutableIntState,
	private val subIndex: MutableIntState
) {

	@Composable
	fun LazyItemScope.Content(index: Int) {
		val track = list[index]
		EpisodeSettingsOption(
			text = track.label,
			isSelected = mainIndex.intValue == index,
			isSmallScreen = compact,
			onClick = remember(onSelect, index, selector, track) {
				AudioTrackSelectedAction(
					index = index,
					onSelect = onSelect,
					selector = selector,
					track = track,
					mainIndex = mainIndex,
					subIndex = subIndex
				)::applySelection
			}
		)
	}
}
