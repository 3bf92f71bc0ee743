package unnamed

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import kotlinx.coroutines.flow.first

/**
 * Setup del player + restauración de posición: set item → prepare → setPlayWhenReady.
 *
 * Cuando `autoPlay = true`, arranca la reproducción y limpia el progreso guardado
 * en lugar de restaurarlo; si no, busca la posición guardada antes de reproducir.
 */
internal suspend fun playMovie(
    exoPlayer: ExoPlayer,
    streamUrl: String,
    autoPlay: Boolean,
    watchHistoryRepository: WatchHistoryRepository,
    movie: Movie
) {
    val mediaItem = MediaItem.fromUri(streamUrl)
    exoPlayer.setMediaItem(mediaItem)
    exoPlayer.prepare()

    // With autoPlay the saved progress is cleared instead of restored, so playback starts from the
    // beginning.
    if (autoPlay) {
        exoPlayer.playWhenReady = true
        watchHistoryRepository.clearMovieProgress(movie.cve)
    } else {
        // first() takes only the currently stored progress; a position of 0 means nothing to
        // restore, so no seek happens.
        val savedProgress = watchHistoryRepository.getMovieProgress(movie.cve).first()
        if (savedProgress.position > 0) {
            exoPlayer.seekTo(savedProgress.position)
        }
        exoPlayer.playWhenReady = true
    }
}
