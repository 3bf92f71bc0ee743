package unnamed

import androidx.media3.exoplayer.ExoPlayer
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.repository.WatchHistoryRepository

suspend fun savePlayerProgressAction(player: ExoPlayer, repository: WatchHistoryRepository, movie: Movie) {
    val cp = player.currentPosition
    val pd = player.duration
    if (pd > 0 && cp > 0) repository.saveMovieProgress(movie.cve, cp, pd)
}
