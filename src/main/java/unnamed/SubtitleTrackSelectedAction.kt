/*
 * Applies a chosen subtitle option: it stores the option's position in the shared index states,
 * notifies the caller, and then re-enables text output so the option's language picks the track.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.media3.common.C
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class SubtitleTrackSelectedAction(
	private val list: List<EpisodeOption>,
	private val index: Int,
	private val onSelect: (Int) -> Unit,
	private val selector: DefaultTrackSelector,
	private val track: EpisodeOption,
	private val mainIndex: MutableIntState,
	private val subIndex: MutableIntState
) {

	fun applySelection() {
		// Subtitle rows come after the list's positions and the no-subtitles row, so with
		// list.size 3, subtitle 0 maps to 4.
		mainIndex.intValue = list.size + index + 1
		subIndex.intValue = index
		onSelect(index)
		val params = selector.parameters.buildUpon()
			.setRendererDisabled(selector.textRendererIndex(), false)
			.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
			.clearOverridesOfType(C.TRACK_TYPE_TEXT)
			.setPreferredTextLanguage(track.language)
		selector.setParameters(params)
	}
}
