/*
 * When the Compose effect is disposed, detaches listener, stops playback and releases the player,
 * in that order.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposer(
    private val player: ExoPlayer,
    private val listener: PlayerStateListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.stop()
        player.release()
    }
}
