/*
 * Writes playback progress from an ExoPlayer to the watch history repository: per series episode
 * through the class, and per movie through the top-level function.
 */
package unnamed

import androidx.media3.exoplayer.ExoPlayer
import com.zalvatro.btv11.data.models.Episode
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import kotlinx.coroutines.CoroutineScope

internal class SavePlayerProgressAction(
    private val repository: WatchHistoryRepository,
    private val series: Series,
    private val episode: Episode,
    private val player: ExoPlayer
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        repository.saveSeriesProgress(
            series.cve,
            episode.temporada,
            episode.capitulo,
            player.currentPosition,
            player.duration
        )
    }
}

suspend fun savePlayerProgressAction(player: ExoPlayer, repository: WatchHistoryRepository, movie: Movie) {
    val position = player.currentPosition
    val duration = player.duration
    // Skips saving when the duration is not positive, as when ExoPlayer does not yet know the
    // duration, or when playback has not moved past zero.
    if (duration > 0 && position > 0) repository.saveMovieProgress(movie.cve, position, duration)
}
