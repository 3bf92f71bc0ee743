/*
 * Second step of stall handling, launched by PlayerStateListener when buffering repeats at the
 * same position. It waits 2 seconds, and only if the state still counts as frozen and the player
 * is still buffering does it call reconnectPlayback with the current state, indices, categories
 * and a state writer.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zalvatro.btv11.viewmodel.LiveTVUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class StallRecoveryAction(
    private val scope: CoroutineScope,
    private val player: ExoPlayer,
    private val context: Context,
    private val state: MutableState<StreamErrorState>,
    private val playingCategoryIndex: MutableState<Int>,
    private val playingChannelIndex: MutableState<Int>,
    private val uiState: State<LiveTVUiState>
) {

    suspend fun run() {
        // If the player reaches READY during this wait, it is no longer buffering, so the check
        // below skips the reconnect.
        delay(2000)
        if (readChannelState(state).isFrozenState() &&
            player.playbackState == Player.STATE_BUFFERING
        ) {
            // The playing category and channel and the categories are read after the wait, not when the stall
            // was detected.
            reconnectPlayback(
                player,
                readChannelState(state),
                { writeStreamState(state, it) },
                playingCategoryIndex.value,
                playingChannelIndex.value,
                uiState.readUiState().categories,
                scope,
                context
            )
        }
    }
}
