package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

class PlayerDisposable(
    private val scope: CoroutineScope,
    private val player: ExoPlayer,
    private val repository: WatchHistoryRepository,
    private val currentMovie: Movie
) : DisposableEffectResult {
    override fun dispose() {
        // The save reads the player at once, before release(), and is not cancelled with the
        // screen's scope as it leaves.
        scope.launch(NonCancellable, CoroutineStart.UNDISPATCHED) { savePlayerProgressAction(player, repository, currentMovie) }
        player.release()
    }
}
