/*
 * Plays one Movie full screen with a Media3 ExoPlayer inside Compose, with its own control
 * overlay, a track settings panel and key handling for remote or D-pad input. VideoPlayerScreen
 * owns the player, the track selector and all playback state. It passes values and callbacks down
 * to VideoControls and SettingsPanel, which hold almost no state of their own. The player's
 * listener and a 3-second poll loop update the state. The poll loop and screen disposal save
 * progress through WatchHistoryRepository. The settings panel changes tracks by rewriting the
 * shared DefaultTrackSelector's parameters. When the screen leaves composition, the player is
 * released, so nothing may touch it after disposal.
 */
package unnamed

import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.zalvatro.btv11.R
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/**
 * One selectable row of the settings list. A selected row gets a purple border and a tinted
 * background, and its text turns bold. An unselected row gets a zero-width, transparent border, so
 * both kinds take the same space. small shrinks padding, corner radius and font size together.
 */
@Composable
fun SettingsOption(
    text: String,
    selected: Boolean,
    small: Boolean,
    onClick: () -> Unit
) {
    // The outer vertical padding comes before the border, so the gap between rows stays outside
    // the outline. The inner padding comes after clickable, so the whole padded area responds to a
    // click.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = if (small) 4.dp else 6.dp)
            .border(
                width = if (selected) (if (small) 1.dp else 1.5.dp) else 0.dp,
                color = if (selected) Color(0xFFAB47BC) else Color.Transparent,
                shape = RoundedCornerShape(if (small) 5.dp else 6.dp)
            )
            .background(
                if (selected) Color(0xFF6A1B9A).copy(alpha = 0.3f) else Color.Transparent,
                RoundedCornerShape(if (small) 5.dp else 6.dp)
            )
            .clickable(onClick = onClick)
            .padding(if (small) 10.dp else 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            fontSize = if (small) 12.sp else 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            color = Color.White
        )
    }
}

/**
 * Full-screen overlay for choosing the audio track and the subtitle track. One cursor,
 * selectedIndex, runs over a flat list. Positions 0 until audioTracks.size are audio tracks.
 * Position audioTracks.size is the "subtitles off" entry. Position audioTracks.size + 1 + k is
 * subtitle k. Confirming an entry reports the choice through the callbacks and rewrites
 * trackSelector's parameters. Those are the same parameters the player uses, so the change applies
 * to playback.
 */
@Composable
fun SettingsPanel(
    audioTracks: List<EpisodeOption>,
    subtitleTracks: List<EpisodeOption>,
    audioIndex: Int,
    subtitleIndex: Int,
    trackSelector: DefaultTrackSelector,
    exoPlayer: ExoPlayer,
    small: Boolean,
    onAudioSelected: (Int) -> Unit,
    onSubtitleSelected: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // These copies are seeded once from the parameters, because remember has no keys. The caller
    // composes the panel only while settingsVisible is true, so each opening starts again from the
    // caller's current indices.
    val currentAudioState = remember { mutableIntStateOf(audioIndex) }
    val currentSubtitleState = remember { mutableIntStateOf(subtitleIndex) }
    var currentAudio by currentAudioState
    var currentSubtitle by currentSubtitleState
    // The first cursor position sits on the active entry. Example with 2 audio tracks:
    // subtitleIndex 1 gives 2 + 1 + 1 = 4, the second subtitle row. A subtitleIndex of -1 means
    // off, and the cursor then starts on the current audio track instead.
    val selectedIndexState = remember {
        mutableIntStateOf(
            if (subtitleIndex >= 0) audioTracks.size + subtitleIndex + 1
            else audioIndex
        )
    }
    var selectedIndex by selectedIndexState
    val focusRequester = remember { FocusRequester() }
    // Audio entries, then the "off" subtitle entry, then one entry per subtitle
    val totalCount = audioTracks.size + subtitleTracks.size + 1

    // Focus moves to this panel so that its onKeyEvent receives the D-pad keys. The screen's own
    // handler returns false for every key while settingsVisible is true.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // The panel covers the whole screen, and a click on its dimmed backdrop dismisses it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { keyEvent ->
                when (keyEvent.type) {
                    // Only key-down events act. Every other event type returns false and is left
                    // unconsumed.
                    KeyEventType.KeyDown -> {
                        when (keyEvent.key) {
                            // Back and Escape only close the panel. Returning true consumes the
                            // key, so it does not also reach the screen's handler and leave the
                            // player.
                            Key.Back, Key.Escape -> {
                                onDismiss()
                                true
                            }
                            Key.DirectionUp -> {
                                // The cursor stops at the first entry and does not wrap around.
                                if (selectedIndex > 0) selectedIndex--
                                true
                            }
                            Key.DirectionDown -> {
                                // The cursor stops at totalCount - 1. This keeps subIndex below
                                // subtitleTracks.size in the subtitle branch.
                                if (selectedIndex < totalCount - 1) selectedIndex++
                                true
                            }
                            // Confirming an entry applies it at once. The panel stays open until
                            // Back, Escape or a click on the backdrop.
                            Key.Enter, Key.DirectionCenter -> {
                                // Cursor values below audioTracks.size are audio tracks. All other
                                // values fall through to the off entry or a subtitle entry. With
                                // no tracks at all, the only entry is "off".
                                if (selectedIndex < audioTracks.size) {
                                    val track = audioTracks[selectedIndex]
                                    // Writing the local copy updates the highlight in the panel.
                                    // onAudioSelected stores the choice in the caller, which uses
                                    // it the next time the panel opens.
                                    currentAudio = selectedIndex
                                    onAudioSelected(selectedIndex)
                                    // The builder starts from the current parameters, so settings
                                    // not touched here are kept. Overrides for audio are cleared,
                                    // and the track's language is set as the preference. The
                                    // selector then chooses by language rather than by exact
                                    // track. Two tracks with the same language code, for example
                                    // both "und", end up with the same preference.
                                    val builder = trackSelector.parameters.buildUpon()
                                    builder.setRendererDisabled(C.TRACK_TYPE_AUDIO, false)
                                    builder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                                    builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                    builder.setPreferredAudioLanguage(track.language)
                                    trackSelector.setParameters(builder.build())
                                } else {
                                    // offset 0 is the off entry, and subIndex = offset - 1 maps it
                                    // to -1. That matches the -1 the caller uses for "no
                                    // subtitles". Example with 2 audio tracks: cursor 4 gives
                                    // offset 2, so subIndex 1.
                                    val offset = selectedIndex - audioTracks.size
                                    val subIndex = offset - 1
                                    currentSubtitle = subIndex
                                    onSubtitleSelected(subIndex)
                                    val builder = trackSelector.parameters.buildUpon()
                                    // Choosing off disables both the text renderer and the text
                                    // track type. Choosing a subtitle enables both again and sets
                                    // the subtitle's language as the preferred text language.
                                    if (offset == 0) {
                                        builder.setRendererDisabled(trackSelector.textRendererIndex(), true)
                                        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                    } else {
                                        val track = subtitleTracks[subIndex]
                                        builder.setRendererDisabled(trackSelector.textRendererIndex(), false)
                                        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                        builder.clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                        builder.setPreferredTextLanguage(track.language)
                                    }
                                    // The new parameters take effect when they are handed back to
                                    // the selector. The builder alone changes nothing.
                                    trackSelector.setParameters(builder.build())
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    else -> false
                }
            }
            .clickable(onClick = { onDismiss() }),
        contentAlignment = Alignment.Center
    ) {
        // A fixed-width card in the centre of the backdrop. It is 350 dp wide on small screens and
        // 450 dp otherwise, and its height follows the rows.
        Surface(
            modifier = Modifier
                .width(if (small) 350.dp else 450.dp)
                .wrapContentHeight(),
            shape = RoundedCornerShape(if (small) 10.dp else 12.dp),
            color = Color(0xFF2A2A2A)
        ) {
            // The rows highlight selectedIndex, the same cursor the keys above move.
            SettingsPanelContent(
                small, audioTracks, onAudioSelected, trackSelector, onSubtitleSelected, subtitleTracks, onDismiss,
                selectedIndexState, currentAudioState, currentSubtitleState
            )()
        }
    }
}

/**
 * The control overlay drawn over the video. Every value comes in as a parameter, and every action
 * goes out through a callback. The only state it keeps is the measured width of the seek bar. It
 * is laid out in three layers: a top bar with back, title and logo; a middle area that toggles
 * play or pause on tap and shows a spinner; and a bottom block with the seek bar, times and
 * buttons.
 */
@Composable
fun VideoControls(
    movie: Movie,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    isLoading: Boolean,
    isBuffering: Boolean,
    small: Boolean,
    onSeek: (Long) -> Unit,
    onPlayPause: () -> Unit,
    onRewind: () -> Unit,
    onForward: () -> Unit,
    onBack: () -> Unit,
    onSettings: () -> Unit
) {
    // Width of the seek bar in raw pixels, the same unit as tap offsets. It stays 0 until the
    // first layout, and taps are ignored while it is 0.
    var sizePx by remember { mutableStateOf(0f) }
    val density = LocalDensity.current

    // zIndex 100 places the overlay above the screen's tap layer (zIndex 0 or 10). It stays below
    // the loading overlay (200) and the error overlay (300). The gradient darkens only the top and
    // bottom edges, where the text and buttons sit.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(100f)
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.7f),
                        Color.Transparent,
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.9f)
                    )
                )
            )
    ) {
        // SpaceBetween pushes the back button and titles to the left edge and the logo to the
        // right edge.
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(if (small) 20.dp else 30.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(if (small) 40.dp else 48.dp)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Volver",
                        modifier = Modifier.size(if (small) 24.dp else 28.dp),
                        tint = Color.White
                    )
                }
                Spacer(Modifier.width(if (small) 12.dp else 16.dp))
                Column {
                    Text(
                        text = movie.tituloLatino,
                        fontSize = if (small) 18.sp else 24.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                    // The year and the classification, separated by a bullet, under the title.
                    Text(
                        text = "${movie.anio} • ${movie.clasificacion}",
                        color = Color(0xFFAB47BC),
                        fontSize = if (small) 12.sp else 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "Logo",
                modifier = Modifier
                    .height(if (small) 25.dp else 35.dp)
                    .width(if (small) 80.dp else 110.dp),
                contentScale = ContentScale.Fit
            )
        }

        // The padding keeps this tap area clear of the top bar and the bottom controls. A tap on a
        // button therefore is not also read as play or pause.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = if (small) 40.dp else 50.dp,
                    top = if (small) 80.dp else 100.dp,
                    end = if (small) 40.dp else 50.dp,
                    bottom = if (small) 180.dp else 220.dp
                )
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { onPlayPause() })
                },
            contentAlignment = Alignment.Center
        ) {
            // The spinner shows while seeking or buffering. The caller passes isSeeking as
            // isLoading, and that case shows "Buscando..." even if the player is also buffering.
            if (isLoading || isBuffering) {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(if (small) 50.dp else 60.dp),
                        color = Color(0xFF9C27B0),
                        strokeWidth = if (small) 4.dp else 5.dp
                    )
                    Spacer(Modifier.height(if (small) 10.dp else 12.dp))
                    Text(
                        text = if (isLoading) "Buscando..." else "Cargando...",
                        color = Color.White,
                        fontSize = if (small) 12.sp else 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(if (small) 20.dp else 30.dp)
        ) {
            // Fraction of the video played. For example, 30_000 of 120_000 ms gives 0.25. While
            // the duration is still 0, the fraction is 0 and no division takes place.
            val fraction = if (durationMs > 0) positionMs.toFloat() / durationMs else 0f
            // The touch area is 30 or 35 dp tall, while the drawn bar is only 6 or 8 dp, which
            // makes the bar easier to hit.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (small) 30.dp else 35.dp)
                    .onGloballyPositioned { coordinates ->
                        sizePx = with(density) { coordinates.size.width.toFloat() }
                    }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    )
                    .pointerInput(Unit) {
                        // A tap maps its x position linearly onto the duration. Example: bar width
                        // 1000 px, tap at x = 250, duration 120_000 ms gives a seek to 30_000 ms.
                        detectTapGestures { offset ->
                            if (sizePx > 0f && durationMs > 0) {
                                onSeek((offset.x / sizePx * durationMs).toLong())
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The full-width translucent track behind the progress fill.
                Box(
                    Modifier.fillMaxWidth().height(if (small) 6.dp else 8.dp)
                        .background(Color.White.copy(alpha = 0.3f), RoundedCornerShape(if (small) 3.dp else 4.dp))
                )
                // The fill width is clamped to the range 0 to 1, so a position reported past the
                // duration still draws a full bar.
                Box(
                    Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(if (small) 6.dp else 8.dp)
                        .align(Alignment.CenterStart)
                        .background(Color(0xFF9C27B0), RoundedCornerShape(if (small) 3.dp else 4.dp))
                )
            }

            Spacer(Modifier.height(if (small) 10.dp else 12.dp))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // formatTime receives whole seconds; the division truncates, so 59_999 ms becomes
                // 59.
                Text(formatTime((positionMs / 1000).toInt()), color = Color.White, fontSize = if (small) 13.sp else 16.sp, fontWeight = FontWeight.Medium)
                Text(formatTime((durationMs / 1000).toInt()), color = Color.White, fontSize = if (small) 13.sp else 16.sp, fontWeight = FontWeight.Medium)
            }

            Spacer(Modifier.height(if (small) 15.dp else 20.dp))

            // The four buttons only call the callbacks they were given. The seeking and clamping
            // happen in the caller.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                Box(Modifier.clickable(onClick = onRewind).padding(if (small) 6.dp else 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Replay10, contentDescription = "Retroceder 10s", modifier = Modifier.size(if (small) 20.dp else 24.dp), tint = Color.White)
                        Spacer(Modifier.width(if (small) 3.dp else 4.dp))
                        Text("10s", color = Color.White.copy(alpha = 0.7f), fontSize = if (small) 12.sp else 14.sp)
                    }
                }
                Box(Modifier.clickable(onClick = onPlayPause).padding(if (small) 6.dp else 8.dp)) {
                    // The icon shows the action a press will take: Pause while playing, PlayArrow
                    // otherwise.
                    Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = if (isPlaying) "Pausar" else "Reproducir", modifier = Modifier.size(if (small) 28.dp else 32.dp), tint = Color.White)
                }
                Box(Modifier.clickable(onClick = onForward).padding(if (small) 6.dp else 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("10s", color = Color.White.copy(alpha = 0.7f), fontSize = if (small) 12.sp else 14.sp)
                        Spacer(Modifier.width(if (small) 3.dp else 4.dp))
                        Icon(Icons.Filled.Forward10, contentDescription = "Adelantar 10s", modifier = Modifier.size(if (small) 20.dp else 24.dp), tint = Color.White)
                    }
                }
                Box(Modifier.clickable(onClick = onSettings).padding(if (small) 6.dp else 8.dp)) {
                    Icon(Icons.Filled.Settings, contentDescription = "Configuración", modifier = Modifier.size(if (small) 20.dp else 24.dp), tint = Color.White)
                }
            }
        }
    }
}

/**
 * Full-screen player for one Movie. The ExoPlayer, the track selector and all playback state live
 * here. The player's listener, a poll loop, lifecycle events and key or tap input all feed the
 * same state. The control overlay and the settings panel draw from that state. startAutoplay is
 * passed on to fetchSecureVideo, and onBack is called to leave the screen.
 */
@Composable
fun VideoPlayerScreen(
    movie: Movie,
    startAutoplay: Boolean = false,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val historyRepo = remember { WatchHistoryRepository(context) }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp
    val screenHeight = configuration.screenHeightDp
    // The screen counts as small if either side is under 1280 × 720 dp. For example, 960 × 540 is
    // small, and so is 1280 × 600.
    val isSmallScreen = screenWidth < 1280 || screenHeight < 720

    // The controls start visible and are hidden by the auto-hide effect once playback runs.
    var controlsVisible by remember { mutableStateOf(true) }
    var settingsVisible by remember { mutableStateOf(false) }
    var positionMs by remember { mutableStateOf(0L) }
    var durationMs by remember { mutableStateOf(0L) }
    var isPlayingState by remember { mutableStateOf(false) }
    // Buffering starts true, so the loading overlay shows before the player reports its first
    // state.
    var isBufferingState by remember { mutableStateOf(true) }
    // Becomes true on the first STATE_READY and is never set back to false here. After that,
    // buffering shows in the controls instead of in the full loading overlay.
    var isReady by remember { mutableStateOf(false) }
    // Set by every seek. It is cleared either when the player reaches STATE_READY or 800 ms later,
    // whichever comes first.
    var isSeeking by remember { mutableStateOf(false) }
    // The MutableState object itself is kept as well as the delegate, so that fetchSecureVideo can
    // set the error from outside this function.
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorState
    // Both lists are replaced as a whole on each track change, and the settings panel reads them
    // as parameters.
    val audioTracks = remember { mutableStateOf<List<EpisodeOption>>(emptyList()) }
    val subtitleTracks = remember { mutableStateOf<List<EpisodeOption>>(emptyList()) }
    val currentAudioIndex = remember { mutableIntStateOf(0) }
    // -1 means subtitles are off, the same convention SettingsPanel uses for its off entry.
    val currentSubtitleIndex = remember { mutableIntStateOf(-1) }

    val focusRequester = remember { FocusRequester() }
    // The single selector shared by the player and the settings panel. Parameter changes reach
    // playback only because both hold this same instance.
    val trackSelector = remember { DefaultTrackSelector(context) }
    // The player is built once for the screen's life. Its listener writes straight into the
    // Compose state above, and those writes drive recomposition.
    val exoPlayer = remember {
        ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .build().apply {
                addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(playing: Boolean) {
                        // A playing player is not buffering, so the spinner is cleared even if no
                        // buffering state change arrives.
                        if (playing) isBufferingState = false
                        // The play/pause icon and the hide timer follow at once, not at the next poll.
                        isPlayingState = playing
                    }
                    override fun onPlaybackStateChanged(state: Int) {
                        when (state) {
                            Player.STATE_READY -> {
                                // The duration is taken from the player on each ready state. The
                                // poll loop refreshes it again every 3 s.
                                durationMs = this@apply.duration
                                isReady = true
                                isBufferingState = false
                                // Reaching ready ends the seeking indicator early, before the 800
                                // ms timer runs out.
                                isSeeking = false
                            }
                            Player.STATE_BUFFERING -> { isBufferingState = true }
                            // Ended and idle both clear buffering, so the spinner does not stay up
                            // once playback has stopped.
                            Player.STATE_ENDED -> { isBufferingState = false }
                            Player.STATE_IDLE -> { isBufferingState = false }
                        }
                    }
                    // Every playback error shows the same fixed message. With errorMessage set,
                    // the error overlay replaces the controls, and keys act only as back or
                    // confirm.
                    override fun onPlayerError(error: PlaybackException) {
                        errorMessage = "Error al reproducir el formato del video"
                        isBufferingState = false
                    }
                    // Rebuilds both lists from scratch from every track group. Each entry gets the
                    // group's position gi, the track's position i, the language or a numbered
                    // fallback, and the language or "und". The number counts across groups. For
                    // example, audio tracks "es" and null yield "es" and "Audio 2".
                    override fun onTracksChanged(tracks: Tracks) {
                        val audioList = mutableListOf<EpisodeOption>()
                        val subList = mutableListOf<EpisodeOption>()
                        tracks.groups.forEachIndexed { gi, group ->
                            when (group.type) {
                                C.TRACK_TYPE_AUDIO -> for (i in 0 until group.length) {
                                    val fmt = group.getTrackFormat(i)
                                    audioList.add(EpisodeOption(gi, i, fmt.language ?: "Audio ${audioList.size + 1}", fmt.language ?: "und"))
                                }
                                C.TRACK_TYPE_TEXT -> for (i in 0 until group.length) {
                                    val fmt = group.getTrackFormat(i)
                                    subList.add(EpisodeOption(gi, i, fmt.language ?: "Subtítulo ${subList.size + 1}", fmt.language ?: "und"))
                                }
                            }
                        }
                        audioTracks.value = audioList
                        subtitleTracks.value = subList
                    }
                })
            }
    }

    // Restarts for each movie. The secure URL is fetched on the IO dispatcher; fetchSecureVideo
    // touches the player only back on Main, because an ExoPlayer must be used from the thread it
    // was built on. The job runs in the screen's scope, not the effect's, so a change of cve does
    // not cancel it. startAutoplay starts from 0, otherwise from the saved position.
    LaunchedEffect(movie.cve) {
        scope.launch(Dispatchers.IO) {
            fetchSecureVideo(context, movie, exoPlayer, startAutoplay, historyRepo, errorState)
        }
    }

    // Playback pauses on pause and on stop. On resume it restarts only if the player was ready,
    // the settings panel is closed and no error is showing. The observer is removed on dispose,
    // and it is registered again if the lifecycle owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    if (isReady && !settingsVisible && errorMessage == null) exoPlayer.play()
                }
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> exoPlayer.pause()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Hides the seeking indicator shortly after a seek
    LaunchedEffect(isSeeking) {
        // The effect is keyed on isSeeking, so a second seek within the 800 ms does not restart
        // the timer. The value is already true and the key does not change.
        if (isSeeking) {
            delay(800)
            isSeeking = false
        }
    }

    // Polls the player every 3 s for as long as the screen is composed. Each poll refreshes
    // position, the playing flag and duration, then saves progress.
    LaunchedEffect(Unit) {
        while (true) {
            positionMs = exoPlayer.currentPosition
            // The playing flag is also refreshed here, in addition to the listener updates.
            isPlayingState = exoPlayer.isPlaying
            // Until the player knows it, the duration is unset (a large negative value): 0 then.
            durationMs = exoPlayer.duration.coerceAtLeast(0L)
            // Progress is saved only once both values are positive, so nothing is stored before
            // playback starts. Each save runs in its own coroutine, so a slow save does not delay
            // the next poll.
            if (durationMs > 0 && positionMs > 0) {
                scope.launch {
                    historyRepo.saveMovieProgress(movie.cve, positionMs, durationMs)
                }
            }
            delay(3000)
        }
    }

    // Auto-hide: while the controls are shown, playback runs and settings are closed, the controls
    // hide after 5 s. A change to either key restarts the countdown; for example, pausing and
    // playing again starts a fresh 5 s. Setting controlsVisible to true while it is already true
    // does not restart it. settingsVisible is read only when the countdown starts.
    LaunchedEffect(controlsVisible, isPlayingState) {
        if (controlsVisible && isPlayingState && !settingsVisible) {
            delay(5000)
            controlsVisible = false
        }
    }

    // The player box takes focus at first composition, so its onKeyEvent receives remote keys.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    DisposableEffect(Unit) {
        onDispose {
            // Duration and position are read before release(), which comes last in this block.
            val duration = exoPlayer.duration
            val position = exoPlayer.currentPosition
            // The save runs in a scope of its own: the screen's scope is cancelled as the screen
            // leaves, which would drop it.
            if (duration > 0) {
                CoroutineScope(Dispatchers.IO).launch {
                    historyRepo.saveMovieProgress(movie.cve, position, duration)
                }
            }
            // After release the player must not be used again. The poll loop that reads it ends as
            // the screen leaves composition.
            exoPlayer.release()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Key handling. While settings are open, every key is left unconsumed so the panel handles
        // it. While an error shows, only confirm and back act, and both leave the screen.
        // Otherwise each key also shows the controls.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .focusRequester(focusRequester)
                .focusable()
                .onKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown || settingsVisible || errorMessage != null) {
                        if (keyEvent.type == KeyEventType.KeyDown && errorMessage != null) {
                            when (keyEvent.key) {
                                Key.Enter, Key.DirectionCenter, Key.Escape, Key.Back -> {
                                    onBack()
                                    true
                                }
                                else -> false
                            }
                        } else false
                    } else {
                        when (keyEvent.key) {
                            Key.DirectionUp -> { controlsVisible = true; true }
                            // Down opens the settings panel as well as showing the controls.
                            Key.DirectionDown -> { controlsVisible = true; settingsVisible = true; true }
                            Key.DirectionLeft, Key.MediaRewind -> {
                                controlsVisible = true
                                isSeeking = true
                                // Seeks 10 s back, clamped at 0. For example, a position of 4_000
                                // ms seeks to 0.
                                exoPlayer.seekTo(maxOf(0, exoPlayer.currentPosition - 10_000))
                                true
                            }
                            Key.DirectionRight, Key.MediaFastForward -> {
                                controlsVisible = true
                                isSeeking = true
                                // Seeks 10 s ahead, clamped at durationMs. For example, with a
                                // duration of 100_000 ms, a position of 95_000 seeks to 100_000.
                                exoPlayer.seekTo(minOf(durationMs, exoPlayer.currentPosition + 10_000))
                                true
                            }
                            Key.Enter, Key.DirectionCenter, Key.MediaPlay, Key.MediaPause, Key.MediaPlayPause -> {
                                controlsVisible = true
                                // The toggle reads exoPlayer.isPlaying directly rather than
                                // isPlayingState, which can lag behind by up to one poll.
                                if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                                true
                            }
                            Key.Escape, Key.Back -> {
                                onBack()
                                true
                            }
                            else -> false
                        }
                    }
                }
        ) {
            // The PlayerView is created once by the factory and attached to the shared player.
            // useController = false hides its built-in controls, because VideoControls replaces
            // them.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        player = exoPlayer
                        useController = false
                        layoutParams = FrameLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            // The error overlay sits at zIndex 300, above everything else in this box. When it
            // shows, the loading overlay is not drawn.
            if (errorMessage != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.9f))
                        .zIndex(300f),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            imageVector = Icons.Filled.Error,
                            contentDescription = "Error",
                            modifier = Modifier.size(if (isSmallScreen) 50.dp else 70.dp),
                            tint = Color(0xFFE53935)
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = errorMessage!!,
                            color = Color.White,
                            fontSize = if (isSmallScreen) 16.sp else 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(24.dp))
                        Button(
                            onClick = onBack,
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6A1B9A))
                        ) {
                            Text("Volver")
                        }
                    }
                }
            } else if (!isReady && isBufferingState) {
                // The full loading overlay appears only before the first ready state. Buffering
                // after that shows in VideoControls through isBufferingState && isReady.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.7f))
                        .zIndex(200f),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(if (isSmallScreen) 60.dp else 80.dp),
                            color = Color(0xFF9C27B0),
                            strokeWidth = if (isSmallScreen) 5.dp else 6.dp
                        )
                        Spacer(Modifier.height(if (isSmallScreen) 15.dp else 20.dp))
                        Text(
                            text = movie.tituloLatino,
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = if (isSmallScreen) 11.sp else 14.sp,
                            fontWeight = FontWeight.Normal
                        )
                    }
                }
            }

            // An invisible layer that shows or hides the controls on tap. While the controls are
            // hidden, zIndex 10 lifts it above the video. While they are shown, VideoControls at
            // zIndex 100 sits above it and takes the taps it handles.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(if (!controlsVisible) 10f else 0f)
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = {
                            if (!settingsVisible && errorMessage == null) {
                                controlsVisible = !controlsVisible
                            }
                        })
                    }
            )

            // The controls are composed only when visible and when neither settings nor an error
            // are showing. Nothing inside them exists while they are hidden.
            if (controlsVisible && !settingsVisible && errorMessage == null) {
                VideoControls(
                    movie = movie,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    isPlaying = isPlayingState,
                    isLoading = isSeeking,
                    isBuffering = isBufferingState && isReady,
                    small = isSmallScreen,
                    onSeek = {
                        isSeeking = true
                        exoPlayer.seekTo(it)
                    },
                    onPlayPause = { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() },
                    onRewind = {
                        isSeeking = true
                        exoPlayer.seekTo(maxOf(0, exoPlayer.currentPosition - 10_000))
                    },
                    onForward = {
                        isSeeking = true
                        exoPlayer.seekTo(minOf(durationMs, exoPlayer.currentPosition + 10_000))
                    },
                    onBack = onBack,
                    onSettings = { settingsVisible = true }
                )
            }
        }

        // The panel is drawn after the player box, so it sits on top of it. It is composed only
        // while open, so its remembered cursor and indices reset each time it opens.
        if (settingsVisible) {
            SettingsPanel(
                audioTracks = audioTracks.value,
                subtitleTracks = subtitleTracks.value,
                audioIndex = currentAudioIndex.intValue,
                subtitleIndex = currentSubtitleIndex.intValue,
                trackSelector = trackSelector,
                exoPlayer = exoPlayer,
                small = isSmallScreen,
                onAudioSelected = { currentAudioIndex.intValue = it },
                onSubtitleSelected = { currentSubtitleIndex.intValue = it },
                onDismiss = { settingsVisible = false }
            )
        }
    }
}

/** The text renderer's index among the player's renderers, as the selector maps them; -1 before any tracks. */
internal fun DefaultTrackSelector.textRendererIndex(): Int {
    // Returns -1 when the selector has no mapped track info yet. indexOfFirst also gives -1 when
    // no renderer handles text. For example, if the renderer at position 2 handles text, the
    // result is 2.
    val info = currentMappedTrackInfo ?: return -1
    return (0 until info.rendererCount).indexOfFirst { info.getRendererType(it) == C.TRACK_TYPE_TEXT }
}
