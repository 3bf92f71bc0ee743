/*
 * Saves a movie's playback position and duration through the repository, keyed by the movie's cve
 * and read from Compose state at call time.
 */
package unnamed

import androidx.compose.runtime.MutableState
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.repository.WatchHistoryRepository

suspend fun saveMovieProgressAction(repository: WatchHistoryRepository, movie: Movie, currentPosition: MutableState<Long>, playerDuration: MutableState<Long>) {
    repository.saveMovieProgress(movie.cve, currentPosition.value, playerDuration.value)
}
