package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.zalvatro.btv11.data.models.Episode
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

class PlayerReleaseEffect(
	private val scope: CoroutineScope,
	private val player: ExoPlayer,
	private val repository: WatchHistoryRepository,
	private val series: Series,
	private val episode: Episode
) : DisposableEffectResult {

	override fun dispose() {
		// The save is launched without waiting, so the release below does not wait for it to
		// finish. It starts at once, so the player is read before release(), and it is not
		// cancelled with the screen's scope as it leaves.
		scope.launch(NonCancellable, CoroutineStart.UNDISPATCHED) {
			SavePlayerProgressAction(
				repository = repository,
				series = series,
				episode = episode,
				player = player
			).invoke(this)
		}
		player.release()
	}
}
