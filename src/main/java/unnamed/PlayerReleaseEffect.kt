package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.zalvatro.btv11.data.models.Episode
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import kotlinx.coroutines.CoroutineScope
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
		// finish.
		scope.launch {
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
