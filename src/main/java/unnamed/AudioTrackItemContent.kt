/*
 * Renders one audio-track row as a SettingsOption and hands it a remembered AudioTrackSelectAction
 * as its click handler. The row counts as selected when the shared settings index equals the row
 * index itself, because audio rows take settings positions 0 to audioTracks.size - 1.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class AudioTrackItemContent(
    private val audioTracks: List<EpisodeOption>,
    private val compact: Boolean,
    private val onSelect: (Int) -> Unit,
    private val trackSelector: DefaultTrackSelector,
    private val settingsIndex: MutableIntState,
    private val audioTrackIndex: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = audioTracks[index]

        val title = track.title

        val selected = getSettingsIndex(settingsIndex) == index

        SettingsOption(
            title,
            selected,
            compact,
            onClick = remember(onSelect, index, trackSelector, track) {
                AudioTrackSelectAction(
                    index,
                    onSelect,
                    trackSelector,
                    track,
                    settingsIndex,
                    audioTrackIndex
                )
            }
        )
    }
}
