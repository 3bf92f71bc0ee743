/*
 * Adds the "Sin subtítulos" entry to the list. Clicking it marks the entry selected, sets the
 * subtitle track index to -1, passes -1 to onSelect and switches text off in the player.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.media3.common.C
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

fun LazyListScope.NoSubtitlesItem(
    audioTracks: List<EpisodeOption>,
    compact: Boolean,
    onSelect: (Int) -> Unit,
    trackSelector: DefaultTrackSelector,
    settingsIndex: MutableIntState,
    subtitleTrackIndex: MutableIntState
) {
    item {

        // "No subtitles" sits right after the audio tracks in the settings index
        val selected = getSettingsIndex(settingsIndex) == audioTracks.size

        SettingsOption(
            "Sin subtítulos",
            selected,
            compact
        ) {
            setSettingsIndex(settingsIndex, audioTracks.size)
            setSubtitleTrackIndex(subtitleTrackIndex, -1)
            onSelect(-1)
            // Disables both the text renderer and the text track type. SubtitleTrackSelectAction
            // re-enables both when a subtitle is picked later.
            val builder = trackSelector.parameters.buildUpon()
            builder
                .setRendererDisabled(trackSelector.textRendererIndex(), true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            trackSelector.setParameters(builder)
        }
    }
}
