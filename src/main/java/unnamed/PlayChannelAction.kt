package unnamed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.zalvatro.btv11.data.models.Channel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal class PlayChannelAction(
    private val player: ExoPlayer,
    private val channel: Channel,
    private val context: Context,
    private val state: MutableState<StreamErrorState>
) {
    /**
     * Clears the previous error state first, then stops and empties the player before loading the
     * new stream. A failure is shown as the stream's error; cancellation goes on to the caller.
     */
    suspend fun run() {
        try {
            // Reiniciar estado
            writeStreamState(state, StreamErrorState())
            player.stop()
            player.clearMediaItems()
            delay(300)
            val streamUrl = resolveStreamUrl(channel, context)
            player.setMediaItem(MediaItem.fromUri(streamUrl))
            player.prepare()
            player.playWhenReady = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            writeStreamState(state, StreamErrorState(hasError = true, errorMessage = e.message ?: "Canal no disponible"))
        }
    }
}
