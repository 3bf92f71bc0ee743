/*
 * Watches an ExoPlayer and keeps the shared StreamErrorState in step: buffering again at the same
 * positive position marks a stall and launches StallRecoveryAction, reaching READY clears the
 * error, retry, frozen and reconnecting flags, and any player error launches ErrorRecoveryAction.
 * Both actions run as coroutines in scope. lastPlaybackPosition, stored on each buffering event,
 * links one buffering event to the next.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zalvatro.btv11.viewmodel.LiveTVUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayerStateListener(
    private val scope: CoroutineScope,
    private val player: ExoPlayer,
    private val context: Context,
    private val state: MutableState<StreamErrorState>,
    private val playingCategoryIndex: MutableState<Int>,
    private val playingChannelIndex: MutableState<Int>,
    private val uiState: State<LiveTVUiState>
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                val currentPos = player.currentPosition
                // Example: buffering at 5000 ms and then buffering again at 5000 ms counts as a
                // stall. A position of 0 never does, and no second recovery is launched while
                // isFrozenState() is true.
                if (readChannelState(state).lastPlaybackPosition == currentPos &&
                    currentPos > 0 && !readChannelState(state).isFrozenState()
                ) {
                    writeStreamState(state, readChannelState(state).copy(isFrozen = true))
                    scope.launch {
                        StallRecoveryAction(
                            this, player, context, state, playingCategoryIndex,
                            playingChannelIndex, uiState
                        ).run()
                    }
                }
                // This runs on every buffering event, stall or not, so the next event compares
                // against this position.
                writeStreamState(state, readChannelState(state).copy(lastPlaybackPosition = currentPos))
            }

            Player.STATE_READY -> {
                writeStreamState(
                    state,
                    readChannelState(state).copy(
                        hasError = false, retryCount = 0, isFrozen = false, isReconnecting = false
                    )
                )
            }

            else -> {}
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        scope.launch {
            ErrorRecoveryAction(
                this, player, context, state, playingCategoryIndex, playingChannelIndex, uiState
            ).run()
        }
    }

    /**
     * Whenever playback stops while the player is READY, play() is called again, so a pause in
     * READY does not last.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!isPlaying && player.playbackState == Player.STATE_READY) {
            player.play()
        }
    }
}
