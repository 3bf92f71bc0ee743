package unnamed

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.zalvatro.btv11.data.models.Channel
import kotlinx.coroutines.CancellationException

internal class RestartChannelAction(
    private val player: ExoPlayer,
    private val channel: Channel,
    private val context: Context,
) {
    /**
     * Same reload sequence as PlayChannelAction, but without the 300 ms pause or resetting the
     * error state. Exceptions are caught; cancellation goes on to the caller.
     */
    suspend fun run() {
        try {
            // Reiniciar el reproductor completamente
            player.stop()
            player.clearMediaItems()
            val streamUrl = resolveStreamUrl(channel, context)
            player.setMediaItem(MediaItem.fromUri(streamUrl))
            player.prepare()
            player.playWhenReady = true
            
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

}
