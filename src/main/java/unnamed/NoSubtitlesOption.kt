/*
 * Renders the row that turns subtitles off. In the shared main index this row uses list.size, one
 * past the last position in the list, and its click disables text output in the track selector.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.media3.common.C
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class NoSubtitlesOption(
	private val list: List<EpisodeOption>,
	private val compact: Boolean,
	private val onSelect: (Int) -> Unit,
	private val selector: DefaultTrackSelector,
	private val mainIndex: MutableIntState,
	private val subIndex: MutableIntState
) {

	@Composable
	fun LazyItemScope.Content() {
		EpisodeSettingsOption(
			text = "Sin subtítulos",
			isSelected = mainIndex.intValue == list.size,
			isSmallScreen = compact,
			onClick = remember(list, onSelect, selector) {
				{
					// With three options in list, this row sets mainIndex to 3, and subIndex -1
					// with onSelect(-1) marks that no subtitle track is chosen.
					mainIndex.intValue = list.size
					subIndex.intValue = -1
					onSelect(-1)
					val params = selector.parameters.buildUpon()
						.setRendererDisabled(selector.textRendererIndex(), true)
						.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
					selector.setParameters(params)
				}
			}
		)
	}
}
