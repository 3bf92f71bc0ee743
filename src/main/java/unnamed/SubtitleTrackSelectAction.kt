/*
 * Click handler for a subtitle row. It stores the offset settings position and the plain subtitle
 * index, passes that plain index to onSelect, and turns text back on in the player.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.media3.common.C
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class SubtitleTrackSelectAction(
    private val audioTracks: List<EpisodeOption>,
    private val index: Int,
    private val onSelect: (Int) -> Unit,
    private val trackSelector: DefaultTrackSelector,
    private val track: EpisodeOption,
    private val settingsIndex: MutableIntState,
    private val subtitleTrackIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Subtitle entries follow the audio tracks and the "no subtitles" entry
        setSettingsIndex(settingsIndex, audioTracks.size + index + 1)
        setSubtitleTrackIndex(subtitleTrackIndex, index)
        onSelect(index)
        // Re-enables the text renderer and track type that the "no subtitles" entry disables. It
        // also clears text overrides, so the preferred language from track.language picks the
        // subtitle track.
        val builder = trackSelector.parameters.buildUpon()
        builder
            .setRendererDisabled(trackSelector.textRendererIndex(), false)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setPreferredTextLanguage(track.language)
        trackSelector.setParameters(builder)
    }
}
