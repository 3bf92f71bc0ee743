/*
 * Renders one subtitle row as a SettingsOption and hands it a remembered SubtitleTrackSelectAction
 * as its click handler.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class SubtitleTrackItemContent(private val subtitleTracks: List<EpisodeOption>, private val audioTracks: List<EpisodeOption>, private val compact: Boolean, private val onSelect: (Int) -> Unit, private val trackSelector: DefaultTrackSelector, private val settingsIndex: MutableIntState, private val subtitleTrackIndex: MutableIntState) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = subtitleTracks[index]

        val title = track.title

        // Subtitle rows sit after the audio rows and the "no subtitles" entry. With 2 audio
        // tracks, subtitle index 0 is settings position 3 and index 1 is position 4, which matches
        // the value SubtitleTrackSelectAction stores.
        val selected = getSettingsIndex(settingsIndex) == audioTracks.size + index + 1

        SettingsOption(
            title,
            selected,
            compact,
            onClick = remember(audioTracks, index, onSelect, trackSelector, track) {
                // Rebuilt only when audioTracks, index, onSelect, trackSelector or track changes;
                // the state holders are not keys.
                SubtitleTrackSelectAction(
                    audioTracks,
                    index,
                    onSelect,
                    trackSelector,
                    track,
                    settingsIndex,
                    subtitleTrackIndex
                )
            }
        )
    }
}
