/*
 * Renders the audio and subtitle settings panel as an object that can be passed wherever a
 * composable lambda is expected. invoke lays out a title, a height-capped list and a close button,
 * and every size depends on isCompact. The list body comes from buildList as a LazyListScope
 * lambda that invoke remembers. The three MutableIntState holders are handed unchanged to every
 * track item, so these items share one selection state. Audio rows appear only when there are
 * audio tracks, while the subtitle header and the no-subtitles entry are always added.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

/**
 * Contenido del `SettingsPanel` (audio & subtítulos): título, lista de pistas
 * de audio y subtítulos, y botón de cierre.
 */
class SettingsPanelContent(
    private val isCompact: Boolean,
    private val audioTracks: List<EpisodeOption>,
    private val onAudioSelected: (Int) -> Unit,
    private val selector: DefaultTrackSelector,
    private val onSubtitleSelected: (Int) -> Unit,
    private val subtitleTracks: List<EpisodeOption>,
    private val onClose: () -> Unit,
    private val settingsIndex: MutableIntState,
    private val audioTrackIndex: MutableIntState,
    private val subtitleTrackIndex: MutableIntState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

        // Outer padding is 16 dp in compact mode and 20 dp otherwise.
        Column(
            modifier = Modifier.padding(if (isCompact) 16.dp else 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The panel title is fixed text, sized 16 sp in compact mode and 20 sp otherwise.
            Text(
                text = "Audio y Subtítulos",
                color = Color.White,
                fontSize = if (isCompact) 16.sp else 20.sp,
                fontWeight = FontWeight.Bold
            )

            // This gap between the title and the list matches the one below the list: 12 dp in
            // compact mode, 16 dp otherwise.
            Spacer(modifier = Modifier.height(if (isCompact) 12.dp else 16.dp))

            // The list is capped at 200 dp in compact mode and 250 dp otherwise.
            val listHeight = if (isCompact) 200.dp else 250.dp

            // El contenido de la lista se recuerda y sólo se rehace cuando cambian sus claves.
            val listContent = remember(
                audioTracks, isCompact, onAudioSelected, selector,
                subtitleTracks, onSubtitleSelected
            ) {
                // buildList only returns a lambda and emits nothing itself. The state holders are
                // passed in here but are not remember keys, so a new holder on its own does not
                // rebuild the lambda.
                buildList(
                    audioTracks = audioTracks,
                    subtitleTracks = subtitleTracks,
                    isCompact = isCompact,
                    onAudioSelected = onAudioSelected,
                    selector = selector,
                    settingsIndex = settingsIndex,
                    audioTrackIndex = audioTrackIndex,
                    onSubtitleSelected = onSubtitleSelected,
                    subtitleTrackIndex = subtitleTrackIndex,
                )
            }
            // heightIn caps only the maximum height. A short list takes less space, and a longer
            // one scrolls inside the cap.
            LazyColumn(
                modifier = Modifier.heightIn(max = listHeight),
                content = listContent
            )

            // This gap separates the list from the close button.
            Spacer(modifier = Modifier.height(if (isCompact) 12.dp else 16.dp))

            // The button fills the width and is 40 dp tall in compact mode, 44 dp otherwise.
            // Clicking it calls onClose directly, and the panel changes no index itself.
            Button(
                onClick = onClose,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isCompact) 40.dp else 44.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6A1B9A))
            ) {
                // The label takes only the compact flag.
                CloseButtonLabel(isCompact)
            }
        }
    }

    /**
     * Construye el contenido del `LazyColumn`: sección de audio (sólo si hay pistas)
     * seguida de la sección de subtítulos.
     */
    private fun buildList(
        audioTracks: List<EpisodeOption>,
        subtitleTracks: List<EpisodeOption>,
        isCompact: Boolean,
        onAudioSelected: (Int) -> Unit,
        selector: DefaultTrackSelector,
        settingsIndex: MutableIntState,
        audioTrackIndex: MutableIntState,
        onSubtitleSelected: (Int) -> Unit,
        subtitleTrackIndex: MutableIntState,
    ): LazyListScope.() -> Unit = {
        if (audioTracks.isNotEmpty()) {
            // The audio header and rows share this guard. With an empty audio list, the list
            // starts directly with the subtitle header.
            AudioHeader(isCompact)
            // With key = null, the lazy list identifies rows by their position. Each row builds a
            // new AudioTrackItemContent and invokes it with the item scope and index idx, for
            // example 0 for the first track.
            items(
                count = audioTracks.size,
                key = null,
                contentType = AudioTrackContentTypeProvider(audioTracks),
                itemContent = { idx ->
                    AudioTrackItemContent(
                        audioTracks = audioTracks,
                        compact = isCompact,
                        onSelect = onAudioSelected,
                        trackSelector = selector,
                        settingsIndex = settingsIndex,
                        audioTrackIndex = audioTrackIndex,
                    )(this, idx)
                }
            )
        }
        SubtitleHeader(isCompact)
        // This entry also takes the audio tracks and settingsIndex, not only subtitle state.
        NoSubtitlesItem(
            audioTracks = audioTracks,
            compact = isCompact,
            onSelect = onSubtitleSelected,
            trackSelector = selector,
            settingsIndex = settingsIndex,
            subtitleTrackIndex = subtitleTrackIndex,
        )
        items(
            count = subtitleTracks.size,
            key = null,
            contentType = SubtitleTrackContentTypeProvider(subtitleTracks),
            itemContent = { idx ->
                SubtitleTrackItemContent(
                    subtitleTracks = subtitleTracks,
                    audioTracks = audioTracks,
                    compact = isCompact,
                    onSelect = onSubtitleSelected,
                    trackSelector = selector,
                    settingsIndex = settingsIndex,
                    subtitleTrackIndex = subtitleTrackIndex,
                )(this, idx)
            }
        )
    }
}
