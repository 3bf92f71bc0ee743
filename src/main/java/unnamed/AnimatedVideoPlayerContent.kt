/*
 * Draws the body of a video card: depending on StreamErrorState it shows either a black error
 * panel or a media3 PlayerView bound to the passed ExoPlayer, then layers a LIVE badge and a
 * reconnecting badge over it. The compact flag only picks smaller sizes, and mode only decides
 * whether the LIVE badge can appear. The PlayerView is made once by createPlayerView in the
 * AndroidView factory and reconfigured by updatePlayerView on each update. Both helpers sit in the
 * companion and read no instance state. Content only reads state; it never writes to it and never
 * calls the player.
 */
package unnamed

import android.content.Context
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

@OptIn(UnstableApi::class)
internal class AnimatedVideoPlayerContent(
    private val state: StreamErrorState,
    private val player: ExoPlayer,
    private val mode: PlayerMode,
    private val compact: Boolean
) {
    // Card body: error panel or the player view, with the live and reconnecting badges on top.
    @Composable
    fun ColumnScope.Content() {
        Box(modifier = Modifier.fillMaxSize()) {
            // The error panel replaces the video only while the error is not being retried. For
            // example, hasError true with isReconnecting true keeps the player view and adds the
            // reconnecting badge. hasError true with isReconnecting false shows this panel with
            // neither badge.
            if (state.hasError && !state.isReconnecting) {
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = "Error",
                            modifier = Modifier.size(if (compact) 32.dp else 40.dp),
                            tint = Color(0xFFE53935)
                        )
                        Spacer(modifier = Modifier.height(if (compact) 6.dp else 8.dp))
                        Text(
                            text = state.errorMessage,
                            color = Color.White,
                            fontSize = if (compact) 10.sp else 12.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // Switching to the error panel removes this AndroidView from composition, so its
                // PlayerView is dropped and the factory builds a new one when this branch returns.
                // The ExoPlayer is passed in and is not released here. The factory runs once per
                // view, and update runs after creation and on later recompositions.
                AndroidView(
                    factory = { ctx -> createPlayerView(player, ctx) },
                    modifier = Modifier.fillMaxSize().background(Color.Black),
                    update = { playerView -> updatePlayerView(playerView) }
                )
            }

            // The LIVE badge appears only in MINI mode and is hidden whenever hasError is set,
            // including while reconnecting.
            if (mode == PlayerMode.MINI && !state.hasError) {
                // The first padding comes before background, so it acts as an outer margin from
                // the TopEnd corner. The second comes after background, so it is the red pill's
                // inner padding. Swapping them would change which area gets painted red.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(if (compact) 4.dp else 6.dp)
                        .background(Color.Red, RoundedCornerShape(if (compact) 3.dp else 4.dp))
                        .padding(horizontal = if (compact) 4.dp else 5.dp, vertical = if (compact) 1.dp else 2.dp)
                ) {
                    Text("● LIVE", color = Color.White, fontSize = if (compact) 8.sp else 9.sp, fontWeight = FontWeight.Bold)
                }
            }
            // This is drawn after the player so it overlays the video. It reuses errorMessage as its
            // label.
            if (state.isReconnecting) {
                // This badge uses the same margin, background and inner-padding order as the LIVE
                // badge, anchored bottom centre. Its orange fill is drawn at 90% alpha, so the
                // video shows faintly through it.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(if (compact) 4.dp else 6.dp)
                        .background(Color(0xFFFF9800).copy(alpha = 0.9f), RoundedCornerShape(if (compact) 3.dp else 4.dp))
                        .padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (compact) 3.dp else 4.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(if (compact) 12.dp else 14.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(if (compact) 4.dp else 6.dp))
                        Text(
                            text = state.errorMessage,
                            color = Color.White,
                            fontSize = if (compact) 9.sp else 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Turns off the built-in controller so no playback controls appear over the card. The
         * video is fitted inside the view with its aspect ratio kept, and MATCH_PARENT makes the
         * view fill the AndroidView container. The black background matches the Compose
         * background, so any bars left by the fit mode blend in.
         */
        fun createPlayerView(player: ExoPlayer, context: Context): PlayerView {
            return PlayerView(context).apply {
                this.player = player
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                setBackgroundColor(Color.Black.toArgb())
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
        }

        /**
         * Only the controller and resize settings are reapplied. The player is assigned solely in
         * createPlayerView, so an existing view keeps the ExoPlayer it was created with.
         */
        fun updatePlayerView(playerView: PlayerView) {
            playerView.useController = false
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }
}
