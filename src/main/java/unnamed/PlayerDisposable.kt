package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayerDisposable(
    private val scope: CoroutineScope,
    private val player: ExoPlayer,
    private val repository: WatchHistoryRepository,
    private val currentMovie: Movie
) : DisposableEffectResult {
    override fun dispose() {
        scope.launch { savePlayerProgressAction(player, repository, currentMovie) }
        player.release()
    }
}
