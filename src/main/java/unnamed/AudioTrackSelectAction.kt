/*
 * Click handler for an audio row. It stores index as both the settings position and the
 * audio-track position, reports it through onSelect, then rebuilds the track selector parameters.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.media3.common.C
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class AudioTrackSelectAction(
    private val index: Int,
    private val onSelect: (Int) -> Unit,
    private val trackSelector: DefaultTrackSelector,
    private val track: EpisodeOption,
    private val settingsIndex: MutableIntState,
    private val audioTrackIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        setSettingsIndex(settingsIndex, index)
        setAudioTrackIndex(audioTrackIndex, index)
        onSelect(index)
        // Starting from the current parameters keeps the other settings, and clearing audio
        // overrides lets the preferred language from track.language decide the audio track.
        val builder = trackSelector.parameters.buildUpon()
        builder
            .setRendererDisabled(C.TRACK_TYPE_AUDIO, false)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setPreferredAudioLanguage(track.language)
        trackSelector.setParameters(builder)
    }
}
