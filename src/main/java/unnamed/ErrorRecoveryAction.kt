/*
 * Runs recovery after a player error: PlayerStateListener.onPlayerError builds one inside a
 * launched coroutine, and run passes reconnectPlayback the current error state, playing indices,
 * categories and a lambda that writes a new StreamErrorState into state.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.zalvatro.btv11.viewmodel.LiveTVUiState
import kotlinx.coroutines.CoroutineScope

internal class ErrorRecoveryAction(
    private val scope: CoroutineScope,
    private val player: ExoPlayer,
    private val context: Context,
    private val state: MutableState<StreamErrorState>,
    private val playingCategoryIndex: MutableState<Int>,
    private val playingChannelIndex: MutableState<Int>,
    private val uiState: State<LiveTVUiState>
) {
    suspend fun run() {
        // Indices and categories are read when run executes, not when the object is built.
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
