/*
 * Saves a series episode's progress using a position and duration held in Compose state rather
 * than read from a player.
 */
package unnamed

import androidx.compose.runtime.MutableState
import com.zalvatro.btv11.data.models.Episode
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import kotlinx.coroutines.CoroutineScope

internal class SaveSeriesProgressAction(
    private val repository: WatchHistoryRepository,
    private val series: Series,
    private val episode: Episode,
    private val positionState: MutableState<Long>,
    private val durationState: MutableState<Long>
) {
    /**
     * Both values are read when the call runs, so the saved progress reflects the latest writes to
     * the two states, passed on with no range check.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        repository.saveSeriesProgress(
            series.cve,
            episode.temporada,
            episode.capitulo,
            readPosition(positionState),
            readDuration(durationState)
        )
    }
}

private fun readPosition(positionState: MutableState<Long>): Long = positionState.value

private fun readDuration(durationState: MutableState<Long>): Long = durationState.value
