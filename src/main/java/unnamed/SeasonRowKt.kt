/*
 * Draws one season as a bold "Temporada" heading above a horizontally scrolling row of episode
 * cards. SeasonRow owns the row's scroll state and scrolls to whichever index the caller reports
 * as selected; addEpisodes builds one card per episode. Only the episode matching the series'
 * saved season and episode number shows a progress bar. A tap reports the card's index before the
 * episode itself.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvatro.btv11.data.models.Episode
import com.zalvatro.btv11.data.repository.WatchHistoryRepository

import kotlinx.coroutines.launch

@Composable
fun SeasonRow(
    seasonNumber: Int,
    episodes: List<Episode>,
    posterUrl: String,
    seriesProgress: WatchHistoryRepository.SeriesProgress,
    selectedIndex: Int,
    onEpisodeSelected: (Int) -> Unit,
    onEpisodeClick: (Episode) -> Unit
) {
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Keyed on selectedIndex, so the scroll reruns only when the selection changes; a negative
    // index such as -1 means nothing is selected and the row stays put.
    LaunchedEffect(selectedIndex) {
        if (selectedIndex >= 0) {
            coroutineScope.launch {
                // The offset of -100 pixels stops the selected card short of the leading edge, so
                // a little of the previous card stays visible.
                listState.animateScrollToItem(index = selectedIndex, scrollOffset = -100)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Temporada $seasonNumber",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )

        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            addEpisodes(episodes, seriesProgress, posterUrl, selectedIndex, onEpisodeSelected, onEpisodeClick)
        }
    }
}

private fun LazyListScope.addEpisodes(
    episodes: List<Episode>,
    seriesProgress: WatchHistoryRepository.SeriesProgress,
    posterUrl: String,
    selectedIndex: Int,
    onEpisodeSelected: (Int) -> Unit,
    onEpisodeClick: (Episode) -> Unit
) {
    // epIndex is the position in this season's list, the same index space as selectedIndex and
    // onEpisodeSelected.
    itemsIndexed(episodes) { epIndex, episode ->
        val isCurrent = seriesProgress.hasProgress &&
            episode.temporada == seriesProgress.seasonNumber &&
            episode.capitulo == seriesProgress.episodeNumber
        
        val isSelected = epIndex == selectedIndex
        // Cards other than the current one get 0 and no bar, so only one card in the row shows
        // progress.
        val progressPercent = if (isCurrent) {
            seriesProgress.progressPercentage
        } else {
            0f
        }

        EpisodeCard(
            episode = episode,
            posterUrl = posterUrl,
            isSelected = isSelected,
            showProgress = isCurrent,
            progress = progressPercent
        ) {
            // Selection is reported first, so the selected index is updated before the click
            // handler runs.
            onEpisodeSelected(epIndex)
            onEpisodeClick(episode)
        }
    }
}

/**
 * The saved fraction (0.5 for half) under the name the episode screens read.
 */
val WatchHistoryRepository.SeriesProgress.progressPercentage: Float
    get() = getProgressFraction()
