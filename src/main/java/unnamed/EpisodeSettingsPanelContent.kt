/*
 * Builds the audio and subtitle settings panel for an episode player: a heading, a scrollable list
 * of choices and a close button. The composable entry point lays out the panel and hands the lazy
 * list scope to the companion, which emits an optional audio section, then a subtitles heading, a
 * no-subtitles row and one row per subtitle. All rows share the same MutableIntState holders, so a
 * pick made in one row changes which rows read as selected. The selector, callbacks and state all
 * come from the caller.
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
import androidx.compose.foundation.lazy.itemsIndexed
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
 * Holds its inputs fixed for the life of the instance; only the three MutableIntState holders
 * change, so recomposition follows their values rather than any new constructor argument.
 */
internal class EpisodeSettingsPanelContent(
    private val isCompact: Boolean,
    private val audioOptions: List<EpisodeOption>,
    private val onAudioSelected: (Int) -> Unit,
    private val trackSelector: DefaultTrackSelector,
    private val onSubtitleSelected: (Int) -> Unit,
    private val subtitleOptions: List<EpisodeOption>,
    private val onClose: () -> Unit,
    private val audioSelection: MutableIntState,
    private val subtitleSelection: MutableIntState,
    private val subtitleOptionSelection: MutableIntState
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(if (isCompact) 16.dp else 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Audio y Subtítulos",
                color = Color.White,
                fontSize = if (isCompact) 16.sp else 20.sp,
                fontWeight = FontWeight.Bold
            )
            // Two sizes follow the isCompact flag here and in the padding, fonts, list height and
            // button height.
            Spacer(modifier = if (isCompact) androidx.compose.ui.Modifier.height(12.dp) else androidx.compose.ui.Modifier.height(16.dp))
            // The height cap keeps a long track list scrolling inside the panel instead of pushing
            // the close button off screen.
            LazyColumn(
                modifier = Modifier.heightIn(max = if (isCompact) 200.dp else 250.dp)
            ) {
                // Passes this LazyListScope explicitly, since the builder is a companion function
                // and not a scope extension.
                addSettingsItems(audioOptions, subtitleOptions, isCompact, onAudioSelected, trackSelector, audioSelection, subtitleSelection, onSubtitleSelected, subtitleOptionSelection, this)
            }
            Spacer(modifier = if (isCompact) androidx.compose.ui.Modifier.height(12.dp) else androidx.compose.ui.Modifier.height(16.dp))
            Button(
                onClick = onClose,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isCompact) 40.dp else 44.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6A1B9A))
            ) {
                CloseButtonLabel(isCompact)
            }
        }
    }

    companion object {
        private fun buildSettingsItems(
            audioOptions: List<EpisodeOption>,
            subtitleOptions: List<EpisodeOption>,
            isCompact: Boolean,
            onAudioSelected: (Int) -> Unit,
            trackSelector: DefaultTrackSelector,
            audioSelection: MutableIntState,
            subtitleSelection: MutableIntState,
            onSubtitleSelected: (Int) -> Unit,
            subtitleOptionSelection: MutableIntState,
            scope: LazyListScope
        ) {
            // With no audio options, the audio heading and rows are left out entirely, but the
            // subtitles heading and the no-subtitles row below are always added, even when
            // subtitleOptions is empty.
            if (audioOptions.isNotEmpty()) {
                scope.item { AudioLabelItem(isCompact).run { Content() } }
                scope.itemsIndexed(audioOptions) { index, _ -> EpisodeOptionItem(audioOptions, isCompact, onAudioSelected, trackSelector, audioSelection, subtitleSelection).run { Content(index) } }
            }
            scope.item { SubtitlesLabelItem(isCompact).run { Content() } }
            scope.item { NoSubtitlesOption(audioOptions, isCompact, onSubtitleSelected, trackSelector, audioSelection, subtitleOptionSelection).run { Content() } }
            scope.itemsIndexed(subtitleOptions) { index, subtitle ->
                val label = subtitle.label
                // Subtitle rows come after the audio rows and the "no subtitles" row
                val isSelected = readAudioIndex(audioSelection) == audioOptions.size + index + 1
                // The action is rebuilt only when one of these keys changes; the two state holders
                // are not keys, so the same holder objects are expected across recompositions.
                val onSubtitleOptionSelected = remember(audioOptions, index, onSubtitleSelected, trackSelector, subtitle) {
                    SubtitleTrackSelectedAction(audioOptions, index, onSubtitleSelected, trackSelector, subtitle, audioSelection, subtitleOptionSelection)
                }
                EpisodeSettingsOption(label, isSelected, isCompact, onSubtitleOptionSelected::applySelection)
            }
        }

        /**
         * Public entry point that forwards every argument unchanged to the private builder, in the
         * same order.
         */
        fun addSettingsItems(
            audioOptions: List<EpisodeOption>,
            subtitleOptions: List<EpisodeOption>,
            isCompact: Boolean,
            onAudioSelected: (Int) -> Unit,
            trackSelector: DefaultTrackSelector,
            audioSelection: MutableIntState,
            subtitleSelection: MutableIntState,
            onSubtitleSelected: (Int) -> Unit,
            subtitleOptionSelection: MutableIntState,
            scope: LazyListScope
        ) = buildSettingsItems(audioOptions, subtitleOptions, isCompact, onAudioSelected, trackSelector, audioSelection, subtitleSelection, onSubtitleSelected, subtitleOptionSelection, scope)
    }
}

/**
 * Reading intValue inside an item's content makes that item recompose whenever the shared
 * selection changes.
 */
private fun readAudioIndex(audioSelection: MutableIntState): Int = audioSelection.intValue
