/*
 * Applies a chosen audio option: it stores the option's index in both shared index states,
 * notifies the caller, and then rebuilds the track selector parameters so audio is enabled and
 * chosen by the option's language.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.media3.common.C
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class AudioTrackSelectedAction(
	private val index: Int,
	private val onSelect: (Int) -> Unit,
	private val selector: DefaultTrackSelector,
	private val track: EpisodeOption,
	private val mainIndex: MutableIntState,
	private val subIndex: MutableIntState
) {

	fun applySelection() {
		mainIndex.intValue = index
		subIndex.intValue = index
		onSelect(index)
		val params = selector.parameters.buildUpon()
			.setRendererDisabled(C.TRACK_TYPE_AUDIO, false)
			.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
			.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
			.setPreferredAudioLanguage(track.language)
		selector.setParameters(params)
	}
}
