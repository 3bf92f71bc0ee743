/*
 * Plays one series episode full screen with a Media3 ExoPlayer and draws TV-style Compose overlays
 * on top of it: a first-load screen, auto-hiding controls, a track settings panel and a resume
 * prompt. EpisodePlayerScreen owns the player, its DefaultTrackSelector and the playback state.
 * The other composables get values and callbacks. The exception is the settings panel, which
 * writes track parameters straight to the selector. Player listener callbacks and a 500 ms polling
 * loop feed position, duration, buffering and track lists into Compose state. Key events, taps and
 * dialog buttons flow back as seek, play and pause calls. Progress goes to WatchHistoryRepository
 * during playback and once more on leaving composition, just before the player is released.
 */
package unnamed

import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Settings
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.zalvatro.btv11.R
import com.zalvatro.btv11.data.models.Episode
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Builds the player once, from episode.urlVideo, and holds the playback and overlay state. It
 * wires D-pad keys, taps and child callbacks back to that player. showContinuePrompt only seeds
 * showResumeDialog on the first composition. startPosition is applied only when the user picks
 * Continue in the dialog. onBack runs for Back or Escape on the player and for the header arrow.
 */
@Composable
fun EpisodePlayerScreen(
    episode: Episode,
    series: Series,
    showContinuePrompt: Boolean,
    startPosition: Long,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Tied to this composition, so coroutines launched from it are cancelled when the screen
    // leaves; that is why the final save in onDispose uses a scope of its own.
    val coroutineScope = rememberCoroutineScope()
    // Read once per composition and used as the key of the lifecycle effect below, so a different
    // owner re-registers the observer.
    val lifecycleOwner = LocalLifecycleOwner.current
    
    // Detectar si es pantalla pequeña vs grande
    val screenWidth = LocalConfiguration.current.screenWidthDp
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // A screen counts as small when either side is under 1280 × 720 dp. Example: a TV reporting
    // 960 × 540 dp gives 960 < 1280, so isSmallScreen is true and every overlay uses its smaller
    // sizes and fonts.
    val isSmallScreen = screenWidth < 1280 || screenHeight < 720
    
    // Remembered so one repository instance serves the polling loop, the restart action and the
    // save in onDispose.
    val historyRepository = remember { WatchHistoryRepository(context) }
    
    // Estados
    var showResumeDialog by remember { mutableStateOf(showContinuePrompt) }
    // Visible at start. This flag is cleared by the auto-hide timer or by a tap, and set again by
    // most keys and by taps on the bare video.
    var showControls by remember { mutableStateOf(true) }
    var showSettings by remember { mutableStateOf(false) }
    // Milliseconds. The polling loop refreshes them every 500 ms, and duration is also set when
    // the player first reaches STATE_READY.
    var currentPosition by remember { mutableStateOf(0L) }
    var duration by remember { mutableStateOf(0L) }
    var isPlaying by remember { mutableStateOf(false) }
    // Starts true while isPlayerReady starts false, so the full-screen loading overlay is shown
    // from the first frame until the first STATE_READY.
    var isBuffering by remember { mutableStateOf(true) }
    // Set on the first STATE_READY and never reset afterwards. It gates auto-play and resuming
    // after ON_RESUME. It also decides which of the two loading indicators is used.
    var isPlayerReady by remember { mutableStateOf(false) }
    // Marks a seek in progress. Every seek path sets it, and it is cleared either by STATE_READY
    // or by the 800 ms timeout below, whichever comes first.
    var isLoading by remember { mutableStateOf(false) }
    // Replaced wholesale on every onTracksChanged. The settings panel builds its flat focus
    // positions from the indices of these two lists.
    var audioTracks by remember { mutableStateOf(listOf<TrackItem>()) }
    var subtitleTracks by remember { mutableStateOf(listOf<TrackItem>()) }
    // These two fields hold an index into audioTracks and an index into subtitleTracks, where -1
    // means subtitles off. They only seed the settings panel's starting focus and are updated
    // through its callbacks, never read back from the player.
    var selectedAudioTrack by remember { mutableIntStateOf(0) }
    var selectedSubtitleTrack by remember { mutableIntStateOf(-1) }
    // Attached to the player Box so the screen can give it focus at start and D-pad keys reach its
    // key handler.
    var controlsFocusRequester = remember { FocusRequester() }
    
    // Configurar track selector
    val trackSelector = remember { DefaultTrackSelector(context) }
    
    // Crear y configurar el player
    val player = remember {
        // remember creates and prepares the player once per composition. playWhenReady stays
        // false, so nothing plays until the auto-play effect or a dialog choice calls play().
        ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(episode.urlVideo))
                prepare()
                playWhenReady = false // No iniciar automáticamente
                
                // This listener is the only place that sets isPlayerReady, audioTracks and
                // subtitleTracks, and the only place besides the timeout that clears isLoading.
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // Only READY clears isLoading and marks the player ready. ENDED and IDLE
                        // just drop the buffering flag, so no spinner stays up after the end or an
                        // idle state.
                        when (playbackState) {
                            Player.STATE_BUFFERING -> {
                                isBuffering = true
                            }
                            Player.STATE_READY -> {
                                isBuffering = false
                                // Qualified with this@apply so the player's duration is read.
                                // Inside this listener an unqualified duration would resolve to
                                // the local state variable being assigned.
                                duration = this@apply.duration
                                isPlayerReady = true
                                isLoading = false
                            }
                            Player.STATE_ENDED -> {
                                isBuffering = false
                            }
                            Player.STATE_IDLE -> {
                                isBuffering = false
                            }
                        }
                    }
                    
                    // Clears the buffering flag as soon as playback really runs, independent of
                    // the state callback above; a change to not playing leaves it untouched.
                    override fun onIsPlayingChanged(playing: Boolean) {
                        if (playing) {
                            isBuffering = false
                        }
                    }
                    
                    // Walks every group of every type, so groupIndex is the group's position among
                    // all groups. Example: groups [video, audio with en and es, text with es]
                    // yield audio items (1,0,"en") and (1,1,"es") and one subtitle item
                    // (2,0,"es").
                    override fun onTracksChanged(tracks: Tracks) {
                        // Extraer pistas de audio y subtítulos
                        val audioTracksList = mutableListOf<TrackItem>()
                        val subtitleTracksList = mutableListOf<TrackItem>()

                        tracks.groups.forEachIndexed { groupIndex, group ->
                            when (group.type) {
                                C.TRACK_TYPE_AUDIO -> {
                                    for (i in 0 until group.length) {
                                        val format = group.getTrackFormat(i)
                                        // A track without a language gets a label numbered from
                                        // the list's size so far, so if two tracks are already
                                        // listed it becomes "Audio 3". Its languageCode falls back
                                        // to "und".
                                        val trackName = format.language ?: "Audio ${audioTracksList.size + 1}"
                                        audioTracksList.add(
                                            TrackItem(
                                                groupIndex = groupIndex,
                                                trackIndex = i,
                                                label = trackName,
                                                languageCode = format.language ?: "und"
                                            )
                                        )
                                    }
                                }
                                C.TRACK_TYPE_TEXT -> {
                                    for (i in 0 until group.length) {
                                        val format = group.getTrackFormat(i)
                                        // Same labelling rule as audio, counted within the
                                        // subtitle list only, so audio tracks do not shift the
                                        // subtitle numbers.
                                        val trackName = format.language ?: "Subtítulo ${subtitleTracksList.size + 1}"
                                        subtitleTracksList.add(
                                            TrackItem(
                                                groupIndex = groupIndex,
                                                trackIndex = i,
                                                label = trackName,
                                                languageCode = format.language ?: "und"
                                            )
                                        )
                                    }
                                }
                            }
                        }

                        // New lists are assigned rather than mutated in place, so Compose sees a
                        // changed value and the settings panel gets the full new set.
                        audioTracks = audioTracksList
                        subtitleTracks = subtitleTracksList
                    }
                })
            }
    }
    
    // Gestionar ciclo de vida
    DisposableEffect(lifecycleOwner) {
        // Pauses on ON_PAUSE and ON_STOP. On ON_RESUME it plays again only when the player is
        // ready and neither the settings panel nor the resume dialog is open, so returning to the
        // app with either of them up leaves the video paused.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> { player.pause() }
                Lifecycle.Event.ON_STOP -> { player.pause() }
                Lifecycle.Event.ON_RESUME -> {
                    if (isPlayerReady && !showSettings && !showResumeDialog) {
                        player.play()
                    }
                }
                else -> {}
            }
        }
        
        // Keyed on lifecycleOwner: when the owner changes, onDispose removes the old observer
        // before the effect adds it to the new one.
        lifecycleOwner.lifecycle.addObserver(observer)
        
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    
    // Ocultar el indicador de carga tras un salto
    LaunchedEffect(isLoading) {
        // Keyed on isLoading, so each false-to-true change starts a fresh 800 ms timer. If
        // STATE_READY clears the flag first, the key change cancels the pending timer.
        if (isLoading) {
            delay(800) 
            isLoading = false
        }
    }
    
    // Iniciar reproducción automáticamente cuando el player esté listo
    LaunchedEffect(isPlayerReady, showResumeDialog) {
        // Runs again whenever either key changes. The player starts on first readiness when there
        // is no prompt, or as soon as the prompt closes after the player is ready. While the
        // dialog is up, playWhenReady stays false and the video waits paused behind it.
        if (isPlayerReady && !showResumeDialog) {
            player.play()
        }
    }
    
    // Actualizar posición y duración periódicamente
    LaunchedEffect(Unit) {
        // Loops for as long as the screen is composed; LaunchedEffect cancels it on leaving
        // composition. Each pass reads the player directly and feeds the controls, the dialog and
        // the save check.
        while (true) {
            currentPosition = player.currentPosition
            isPlaying = player.isPlaying
            // Until the player knows it, the duration is unset (a large negative value): 0 then.
            duration = player.duration.coerceAtLeast(0L)
            
            // Guardar progreso cada 5 segundos
            if (currentPosition % 5000 < 500 && currentPosition > 0 && duration > 0) {
                // Launched in the composition scope, so a save still running is cancelled when the
                // screen leaves; the save in onDispose covers the exit itself.
                coroutineScope.launch {
                    historyRepository.saveSeriesProgress(series.cve, episode.temporada, episode.capitulo, currentPosition, duration)
                }
            }
            // This 500 ms sleep sets the refresh rate of the time display and progress bar. It
            // also matches the width of the save window above.
            delay(500)
        }
    }
    
    // Ocultar controles automáticamente cuando el video está reproduciéndose
    LaunchedEffect(showControls, isPlaying) {
        // Keyed on showControls and isPlaying, so the 5-second timer restarts only when one of
        // them changes value. Setting showControls to true while it is already true does not
        // restart it. Pausing cancels the timer and leaves the controls visible.
        if (showControls && isPlaying && !showSettings && !showResumeDialog) {
            delay(5000) // Ocultar después de 5 segundos de inactividad
            showControls = false
        }
    }
    
    // Enfocar el reproductor al iniciar
    LaunchedEffect(Unit) {
        // Gives the player Box focus at start so D-pad and media keys reach its onKeyEvent before
        // the user touches anything.
        controlsFocusRequester.requestFocus()
    }
    
    // Guardar el progreso y liberar el player al salir
    DisposableEffect(Unit) {
        // Runs once, when the screen leaves composition. Position and duration are copied into
        // locals before release() is called below, and only the locals go into the save.
        onDispose {
            val lastPosition = player.currentPosition
            val totalDuration = player.duration
            // The composition's scope is cancelled by now, so the save runs on its own scope.
            CoroutineScope(Dispatchers.IO).launch {
                historyRepository.saveSeriesProgress(series.cve, episode.temporada, episode.capitulo, lastPosition, totalDuration)
            }
            // Release comes last, after the values for the save are captured.
            player.release()
        }
    }
    
    // Z-order in the player Box: video first, then the tap overlay at 0 or 10, the controls at 100
    // and the first-load overlay at 200. The resume dialog and settings panel come after the
    // player Box in this outer Box.
    Box(modifier = Modifier.fillMaxSize()) {
        // Player principal con manejo de teclas
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .focusRequester(controlsFocusRequester)
                .focusable()
                .onKeyEvent { keyEvent ->
                    var handled = false
                    
                    // Only key-down events are handled. Nothing is handled while the resume dialog
                    // is up, and the whole when is skipped while settings are open so the panel's
                    // own handler drives the D-pad. Anything unhandled returns false and
                    // propagates.
                    if (keyEvent.type == KeyEventType.KeyDown && !showResumeDialog) {
                        if (!showSettings) {
                            when (keyEvent.key) {
                                // Back and Escape leave the episode through onBack; saving and
                                // release then happen in onDispose once the screen is removed.
                                Key.Back, Key.Escape -> {
                                    onBack()
                                    handled = true
                                }
                                // Rewind shows the controls and sets isLoading so the center
                                // spinner says a seek is running.
                                Key.DirectionLeft, Key.MediaRewind -> {
                                    // Retroceder 10 segundos
                                    showControls = true
                                    isLoading = true
                                    // Example: at 6 000 ms the target is max(0, -4 000) = 0, so a
                                    // rewind near the start never seeks before the beginning.
                                    player.seekTo(maxOf(0L, player.currentPosition - 10000))
                                    handled = true
                                }
                                Key.DirectionRight, Key.MediaFastForward -> {
                                    // Adelantar 10 segundos
                                    showControls = true
                                    isLoading = true
                                    // Clamped to the last polled duration. Example: at 95 000 ms
                                    // of a 100 000 ms episode the target is min(100 000, 105 000)
                                    // = 100 000. While duration is still 0, the target clamps to
                                    // 0.
                                    player.seekTo(minOf(duration, player.currentPosition + 10000))
                                    handled = true
                                }
                                Key.DirectionUp -> {
                                    // Mostrar controles
                                    showControls = true
                                    handled = true
                                }
                                Key.DirectionDown -> {
                                    // Mostrar configuración
                                    showControls = true
                                    // This branch only runs when settings are closed, so the
                                    // toggle always opens the panel. The panel then takes focus
                                    // and the controls are hidden by the condition further down.
                                    showSettings = !showSettings
                                    handled = true
                                }
                                // Five keys share one toggle. It reads player.isPlaying directly
                                // rather than the polled isPlaying state, so it does not act on a
                                // value up to 500 ms old.
                                Key.DirectionCenter, Key.Enter, Key.MediaPlay, Key.MediaPause, Key.MediaPlayPause -> {
                                    showControls = true
                                    if (player.isPlaying) {
                                        player.pause()
                                    } else {
                                        player.play()
                                    }
                                    handled = true
                                }
                            }
                        }
                    }
                    handled
                }
        ) {
            // Player o reproductor de media
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        // useController = false hides the PlayerView's own control bar, so only
                        // the Compose overlays drawn in this Box appear over the video.
                        this.player = player
                        useController = false
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            
            // Indicador de carga inicial mientras el player no está listo
            if (!isPlayerReady && isBuffering) {
                // Covers the video only until the first READY. Later rebuffering is shown inside
                // EpisodeControls instead, through isBuffering && isPlayerReady.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.7f))
                        .zIndex(200f),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(if (isSmallScreen) 60.dp else 80.dp),
                            color = Color(0xFF9C27B0),
                            strokeWidth = if (isSmallScreen) 5.dp else 6.dp
                        )
                        
                        Spacer(modifier = Modifier.height(if (isSmallScreen) 15.dp else 20.dp))
                        
                        Text(
                            text = "Cargando episodio...",
                            color = Color.White,
                            fontSize = if (isSmallScreen) 14.sp else 18.sp,
                            fontWeight = FontWeight.Medium
                        )
                        
                        Spacer(modifier = Modifier.height(if (isSmallScreen) 6.dp else 8.dp))
                        
                        // Shows the series title with season and episode, so season 2 episode 5
                        // reads "T2E5".
                        Text(
                            text = "${series.tituloLatino} - T${episode.temporada}E${episode.capitulo}",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = if (isSmallScreen) 11.sp else 14.sp,
                            fontWeight = FontWeight.Normal
                        )
                    }
                }
            }
            
            // Overlay de toque sobre el video
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(if (showControls) 0f else 10f)
                    .pointerInput(Unit) {
                        // The overlay sits at zIndex 0, under the controls, while they are
                        // visible, and at 10, above the video, while they are hidden. A tap on the
                        // bare video therefore shows the controls, and a tap that reaches the
                        // overlay while they are visible hides them. Neither happens while
                        // settings or the resume dialog are open.
                        detectTapGestures(onTap = {
                            if (showControls && !showSettings && !showResumeDialog) {
                                // Si los controles ya están visibles, ocultarlos
                                showControls = false
                                showSettings = false
                            } else if (!showSettings && !showResumeDialog) {
                                // Si los controles están ocultos, mostrarlos
                                showControls = true
                            }
                        })
                    }
            )

            // The controls are composed only when nothing else covers them. Hiding them removes
            // them from composition entirely, which also discards their measured bar width.
            if (showControls && !showResumeDialog && !showSettings) {
                // The isLoadingInitial parameter receives the seek flag, and isLoading receives
                // rebuffering after the first READY, so the center spinner shows for either case.
                // Unlike the key handler, these callbacks do not set showControls, and their
                // 10-second steps use the same clamping as the keys.
                EpisodeControls(
                    series = series,
                    episode = episode,
                    position = currentPosition,
                    duration = duration,
                    isPlaying = isPlaying,
                    isLoadingInitial = isLoading,
                    isLoading = isBuffering && isPlayerReady,
                    isSmallScreen = isSmallScreen,
                    onSeek = { position ->
                        isLoading = true
                        player.seekTo(position)
                    },
                    onPlayPause = {
                        if (player.isPlaying) {
                            player.pause()
                        } else {
                            player.play()
                        }
                    },
                    onRewind = {
                        isLoading = true
                        player.seekTo(maxOf(0L, player.currentPosition - 10000))
                    },
                    onForward = {
                        isLoading = true
                        player.seekTo(minOf(duration, player.currentPosition + 10000))
                    },
                    onBack = onBack,
                    onSettings = { showSettings = true }
                )
            }
        }
        
        // Diálogo de continuar viendo
        if (showResumeDialog) {
            // The prompt shows startPosition against the current duration state, which is 0 until
            // the player reports one. Continue seeks before play(). Both choices close the dialog,
            // which lets the auto-play effect run.
            ContinueWatchingDialog(
                position = startPosition,
                duration = duration,
                isSmallScreen = isSmallScreen,
                onContinue = {
                    player.seekTo(startPosition)
                    player.play()
                    showResumeDialog = false
                },
                onRestart = {
                    coroutineScope.launch {
                        // The clear call gets only series.cve and runs in the composition scope;
                        // the seek to 0 below happens at once without waiting for it.
                        historyRepository.clearSeriesProgress(series.cve)
                    }
                    player.seekTo(0)
                    player.play()
                    showResumeDialog = false
                }
            )
        }
        
        // Panel de configuración
        if (showSettings) {
            // The current selections go in; choices come back through the two callbacks, while the
            // panel applies them to trackSelector itself.
            EpisodeSettingsPanel(
                audioTracks = audioTracks,
                subtitleTracks = subtitleTracks,
                selectedAudioTrack = selectedAudioTrack,
                selectedSubtitleTrack = selectedSubtitleTrack,
                trackSelector = trackSelector,
                exoPlayer = player,
                isSmallScreen = isSmallScreen,
                onAudioSelected = { index ->
                    selectedAudioTrack = index
                },
                onSubtitleSelected = { index ->
                    selectedSubtitleTrack = index
                },
                onDismiss = { showSettings = false }
            )
        }
    }
}

/**
 * Holds no playback state of its own; only the measured progress-bar width lives here. Every value
 * comes from EpisodePlayerScreen and every action goes back through a callback. It fills the
 * screen at zIndex 100 with a gradient, a header, a central tap area that toggles play/pause, and
 * a bottom block with the progress bar, times and buttons.
 */
@Composable
fun EpisodeControls(
    series: Series,
    episode: Episode,
    position: Long,
    duration: Long,
    isPlaying: Boolean,
    isLoadingInitial: Boolean,
    isLoading: Boolean,
    isSmallScreen: Boolean,
    onSeek: (Long) -> Unit,
    onPlayPause: () -> Unit,
    onRewind: () -> Unit,
    onForward: () -> Unit,
    onBack: () -> Unit,
    onSettings: () -> Unit
) {
    // Ancho medido de la barra de progreso
    var barraProgresoWidth by remember { mutableStateOf(0f) }
    val density = androidx.compose.ui.platform.LocalDensity.current
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(100f),
        contentAlignment = Alignment.TopStart
    ) {
        // Fondo degradado
        Box(
            modifier = Modifier
                .fillMaxSize()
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
        )
        
        // Header con información del episodio
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopStart)
                .padding(if (isSmallScreen) 20.dp else 30.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(if (isSmallScreen) 40.dp else 48.dp)
                        .clickable { onBack() }
                        .background(Color.Transparent),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Volver",
                        modifier = Modifier.size(if (isSmallScreen) 24.dp else 28.dp),
                        tint = Color.White
                    )
                }
                
                Spacer(modifier = Modifier.width(if (isSmallScreen) 12.dp else 16.dp))
                
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = series.tituloLatino,
                        color = Color.White,
                        fontSize = if (isSmallScreen) 18.sp else 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Temporada ${episode.temporada} • Episodio ${episode.capitulo}",
                        color = Color(0xFFAB47BC),
                        fontSize = if (isSmallScreen) 12.sp else 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The episode name line is left out when the name is empty, so the header
                    // shows only title and season/episode.
                    if (episode.nombre.isNotEmpty()) {
                        Text(
                            text = episode.nombre,
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = if (isSmallScreen) 11.sp else 14.sp
                        )
                    }
                }
            }
            
            // Logo
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = "Logo",
                modifier = Modifier
                    .height(if (isSmallScreen) 25.dp else 35.dp)
                    .width(if (isSmallScreen) 80.dp else 110.dp),
                contentScale = ContentScale.Fit
            )
        }
        
        // Área central: un toque alterna play/pause
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    top = if (isSmallScreen) 80.dp else 100.dp,
                    bottom = if (isSmallScreen) 180.dp else 220.dp,
                    start = if (isSmallScreen) 40.dp else 50.dp,
                    end = if (isSmallScreen) 40.dp else 50.dp
                )
                .pointerInput(Unit) {
                    // The padding above insets this tap area from the header and from the bottom
                    // block, so taps on the buttons and on the progress bar are not caught here as
                    // play/pause.
                    detectTapGestures(onTap = {
                        onPlayPause()
                    })
                },
            contentAlignment = Alignment.Center
        ) {
            // Indicador de carga en el centro
            if (isLoadingInitial || isLoading) {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(if (isSmallScreen) 50.dp else 60.dp),
                        color = Color(0xFF9C27B0),
                        strokeWidth = if (isSmallScreen) 4.dp else 5.dp
                    )
                    Spacer(modifier = Modifier.height(if (isSmallScreen) 10.dp else 12.dp))
                    // "Buscando..." is shown while a seek is marked, otherwise "Cargando..." for
                    // rebuffering.
                    Text(
                        text = if (isLoadingInitial) "Buscando..." else "Cargando...",
                        color = Color.White,
                        fontSize = if (isSmallScreen) 12.sp else 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
        
        // Controles inferiores
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(if (isSmallScreen) 20.dp else 30.dp)
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Fraction of the episode played, kept at 0 while duration is unknown. Example: 30
                // 000 ms of 120 000 ms gives 0.25, so the filled bar below covers a quarter of the
                // width.
                val progress = if (duration > 0) position.toFloat() / duration else 0f
                
                // Barra de progreso
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (isSmallScreen) 30.dp else 35.dp)
                        .onGloballyPositioned { coordinates ->
                            barraProgresoWidth = coordinates.size.width.toFloat()
                        }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // Click simple en barra de progreso
                        }
                        .pointerInput(Unit) {
                            // Maps the tap's x offset, in pixels, against the width stored by
                            // onGloballyPositioned. Example: on an 800 px bar a tap at x = 200
                            // gives 0.25, and with a 3 600 000 ms duration onSeek receives 900 000
                            // ms.
                            detectTapGestures { offset ->
                                // Calcular nueva posición basada en dónde se hizo tap
                                val percentage = (offset.x / barraProgresoWidth).coerceIn(0f, 1f)
                                val newPosition = (percentage * duration).toLong()
                                onSeek(newPosition)
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Fondo de la barra (gris)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (isSmallScreen) 6.dp else 8.dp)
                            .background(
                                Color.White.copy(alpha = 0.3f),
                                RoundedCornerShape(if (isSmallScreen) 3.dp else 4.dp)
                            )
                    )
                    
                    // Progreso de la barra (morado)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction = progress.coerceIn(0f, 1f))
                            .height(if (isSmallScreen) 6.dp else 8.dp)
                            .align(Alignment.CenterStart)
                            .background(
                                Color(0xFF9C27B0),
                                RoundedCornerShape(if (isSmallScreen) 3.dp else 4.dp)
                            )
                    )
                }
                
                Spacer(modifier = Modifier.height(if (isSmallScreen) 10.dp else 12.dp))
                
                // Tiempo actual y duración
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Milliseconds are cut to whole seconds before formatting, so 65 900 ms is
                    // passed as 65.
                    Text(
                        text = TimeFormatter.format((position/1000).toInt()),
                        color = Color.White,
                        fontSize = if (isSmallScreen) 13.sp else 16.sp,
                        fontWeight = FontWeight.Medium
                    )

                    Text(
                        text = TimeFormatter.format((duration/1000).toInt()),
                        color = Color.White,
                        fontSize = if (isSmallScreen) 13.sp else 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(if (isSmallScreen) 15.dp else 20.dp))
            
            // Controles principales
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Retroceder
                Box(
                    modifier = Modifier
                        .clickable {
                            // Each bottom button only forwards to its callback; the 10-second step
                            // and its clamping live in EpisodePlayerScreen.
                            onRewind()
                        }
                        .padding(if (isSmallScreen) 6.dp else 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Replay10,
                            contentDescription = "Retroceder 10s",
                            modifier = Modifier.size(if (isSmallScreen) 20.dp else 24.dp),
                            tint = Color.White
                        )
                        Spacer(modifier = Modifier.width(if (isSmallScreen) 3.dp else 4.dp))
                        Text(
                            text = "10s",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = if (isSmallScreen) 12.sp else 14.sp
                        )
                    }
                }
                
                // Play/Pause
                Box(
                    modifier = Modifier
                        .clickable {
                            onPlayPause()
                        }
                        .padding(if (isSmallScreen) 6.dp else 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Icon and description follow the polled isPlaying, so after a toggle they can
                    // trail the player by up to one 500 ms poll.
                    Icon(
                        imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "Pausar" else "Reproducir",
                        modifier = Modifier.size(if (isSmallScreen) 28.dp else 32.dp),
                        tint = Color.White
                    )
                }
                
                // Adelantar
                Box(
                    modifier = Modifier
                        .clickable {
                            onForward()
                        }
                        .padding(if (isSmallScreen) 6.dp else 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "10s",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = if (isSmallScreen) 12.sp else 14.sp
                        )
                        Spacer(modifier = Modifier.width(if (isSmallScreen) 3.dp else 4.dp))
                        Icon(
                            imageVector = Icons.Filled.Forward10,
                            contentDescription = "Adelantar 10s",
                            modifier = Modifier.size(if (isSmallScreen) 20.dp else 24.dp),
                            tint = Color.White
                        )
                    }
                }

                // Configuración
                Box(
                    modifier = Modifier
                        .clickable {
                            onSettings()
                        }
                        .padding(if (isSmallScreen) 6.dp else 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Icon(
                        imageVector = Icons.Filled.Settings,
                        contentDescription = "Configuración",
                        modifier = Modifier.size(if (isSmallScreen) 20.dp else 24.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/**
 * Shows audio and subtitle choices as one flat D-pad list and applies a choice to the
 * DefaultTrackSelector as soon as it is made. With A audio tracks, positions 0 to A-1 are the
 * audio tracks, position A is subtitles off, and A+1+i is subtitle i. Enter and taps both use this
 * numbering. The highlight follows focusedPosition, the item under the cursor, not the track last
 * applied.
 */
@Composable
fun EpisodeSettingsPanel(
    audioTracks: List<TrackItem>,
    subtitleTracks: List<TrackItem>,
    selectedAudioTrack: Int,
    selectedSubtitleTrack: Int,
    trackSelector: DefaultTrackSelector,
    exoPlayer: ExoPlayer,
    isSmallScreen: Boolean,
    onAudioSelected: (Int) -> Unit,
    onSubtitleSelected: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    var currentSelectedAudio by remember { mutableIntStateOf(selectedAudioTrack) }
    var currentSelectedSubtitle by remember { mutableIntStateOf(selectedSubtitleTrack) }

    // Posición enfocada en la lista plana: audios, opción sin subtítulos y subtítulos
    var focusedPosition by remember {
        // Example: with 2 audio tracks and subtitle 1 selected, focus starts at 2 + 1 + 1 = 4;
        // with subtitles off (-1) it starts on the selected audio index. remember computes this
        // only when the panel enters composition, which happens each time it is opened.
        mutableIntStateOf(
            if (selectedSubtitleTrack >= 0) audioTracks.size + selectedSubtitleTrack + 1
            else selectedAudioTrack
        )
    }

    val panelFocusRequester = remember { FocusRequester() }
    // Example: 2 audio tracks and 3 subtitle tracks give 6 positions, 0 to 5, with position 2
    // being the off entry.
    val totalOptions = audioTracks.size + subtitleTracks.size + 1 // +1 para desactivar subtítulos
    
    // Enfocar el panel
    LaunchedEffect(Unit) {
        // Takes focus so D-pad keys drive this list while the panel is open instead of seeking the
        // video.
        panelFocusRequester.requestFocus()
    }
    
    // Dims the whole screen. A tap on this backdrop dismisses the panel through the clickable at
    // the end of the modifier chain.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f))
            .focusRequester(panelFocusRequester)
            .focusable()
            .onKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown) {
                    when (keyEvent.key) {
                        Key.DirectionUp -> {
                            // Up and Down stop at the ends instead of wrapping, and both consume
                            // the key even at a boundary.
                            if (focusedPosition > 0) {
                                focusedPosition--
                            }
                            true
                        }
                        Key.DirectionDown -> {
                            if (focusedPosition < totalOptions - 1) {
                                focusedPosition++
                            }
                            true
                        }
                        Key.DirectionCenter, Key.Enter -> {
                            // Audio is chosen by language: overrides for the type are cleared and
                            // a preferred audio language is set. The selector then picks by
                            // languageCode, not by the group and track indices stored in
                            // TrackItem.
                            if (focusedPosition < audioTracks.size) {
                                // Seleccionar audio (lista plana: audios primero)
                                val audioTrack = audioTracks[focusedPosition]
                                currentSelectedAudio = focusedPosition
                                onAudioSelected(focusedPosition)
                                val builder = trackSelector.parameters.buildUpon()
                                builder.setRendererDisabled(C.TRACK_TYPE_AUDIO, false)
                                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                    .setPreferredAudioLanguage(audioTrack.languageCode)
                                trackSelector.setParameters(builder)
                            } else {
                                // Seleccionar subtítulo; la primera posición los desactiva
                                val offset = focusedPosition - audioTracks.size
                                // Example: with 2 audio tracks, position 2 gives offset 0 and
                                // subIndex -1, which means subtitles off; position 4 gives offset
                                // 2 and subIndex 1.
                                val subIndex = offset - 1
                                currentSelectedSubtitle = subIndex
                                onSubtitleSelected(subIndex)
                                val builder = trackSelector.parameters.buildUpon()
                                if (offset == 0) {
                                    // Turning subtitles off disables both the renderer at
                                    // textRendererIndex() and the text track type. Turning them on
                                    // re-enables both before setting the preferred text language.
                                    builder.setRendererDisabled(trackSelector.textRendererIndex(), true)
                                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                } else {
                                    val subtitleTrack = subtitleTracks[subIndex]
                                    builder.setRendererDisabled(trackSelector.textRendererIndex(), false)
                                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                        .setPreferredTextLanguage(subtitleTrack.languageCode)
                                }
                                trackSelector.setParameters(builder)
                            }
                            true
                        }
                        // Back and Escape close the panel and are consumed here; any other key
                        // returns false.
                        Key.Back, Key.Escape -> {
                            onDismiss()
                            true
                        }
                        else -> false
                    }
                } else false
            }
            .clickable { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .width(if (isSmallScreen) 350.dp else 450.dp)
                .wrapContentHeight(),
            shape = RoundedCornerShape(if (isSmallScreen) 10.dp else 12.dp),
            color = Color(0xFF2A2A2A)
        ) {
            Column(
                modifier = Modifier
                    .padding(if (isSmallScreen) 12.dp else 16.dp)
                    .fillMaxWidth()
            ) {
                // Título compacto
                Text(
                    text = "Configuración",
                    color = Color.White,
                    fontSize = if (isSmallScreen) 18.sp else 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(if (isSmallScreen) 16.dp else 20.dp))

                // Sección de audio compacta
                if (audioTracks.isNotEmpty()) {
                    Text(
                        text = "Audio",
                        color = Color.White,
                        fontSize = if (isSmallScreen) 14.sp else 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(if (isSmallScreen) 8.dp else 10.dp))

                    // A tap moves the focus to the tapped row and applies the same change Enter
                    // would apply at that position.
                    audioTracks.forEachIndexed { index, track ->
                        EpisodeSettingsOption(
                            text = track.label,
                            isSelected = focusedPosition == index,
                            isSmallScreen = isSmallScreen,
                            onClick = {
                                focusedPosition = index
                                currentSelectedAudio = index
                                onAudioSelected(index)
                                val builder = trackSelector.parameters.buildUpon()
                                builder.setRendererDisabled(C.TRACK_TYPE_AUDIO, false)
                                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                    .setPreferredAudioLanguage(track.languageCode)
                                trackSelector.setParameters(builder)
                            }
                        )
                    }

                    Spacer(modifier = Modifier.height(if (isSmallScreen) 16.dp else 20.dp))
                }

                // Sección de subtítulos compacta
                if (subtitleTracks.isNotEmpty()) {
                    // The off entry and the subtitle rows are drawn only when at least one
                    // subtitle track exists.
                    Text(
                        text = "Subtítulos",
                        color = Color.White,
                        fontSize = if (isSmallScreen) 14.sp else 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(if (isSmallScreen) 8.dp else 10.dp))

                    // Opción para desactivar los subtítulos
                    EpisodeSettingsOption(
                        text = "Desactivados",
                        isSelected = focusedPosition == audioTracks.size,
                        isSmallScreen = isSmallScreen,
                        onClick = {
                            focusedPosition = audioTracks.size
                            currentSelectedSubtitle = -1
                            onSubtitleSelected(-1)
                            val builder = trackSelector.parameters.buildUpon()
                            builder.setRendererDisabled(trackSelector.textRendererIndex(), true)
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            trackSelector.setParameters(builder)
                        }
                    )

                    // Subtitle i sits at position A + i + 1, because position A belongs to the off
                    // entry drawn just above.
                    subtitleTracks.forEachIndexed { index, track ->
                        EpisodeSettingsOption(
                            text = track.label,
                            isSelected = focusedPosition == audioTracks.size + index + 1,
                            isSmallScreen = isSmallScreen,
                            onClick = {
                                focusedPosition = audioTracks.size + index + 1
                                currentSelectedSubtitle = index
                                onSubtitleSelected(index)
                                val builder = trackSelector.parameters.buildUpon()
                                builder.setRendererDisabled(trackSelector.textRendererIndex(), false)
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                    .setPreferredTextLanguage(track.languageCode)
                                trackSelector.setParameters(builder)
                            }
                        )
                    }

                    Spacer(modifier = Modifier.height(if (isSmallScreen) 12.dp else 16.dp))
                }

                Spacer(modifier = Modifier.height(if (isSmallScreen) 10.dp else 12.dp))

                // Botón Cerrar compacto
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (isSmallScreen) 40.dp else 44.dp)
                        .background(
                            color = Color.White.copy(alpha = 0.2f),
                            shape = RoundedCornerShape(if (isSmallScreen) 6.dp else 8.dp)
                        )
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center
                ) {
                    // Closing only dismisses the panel, because each choice was already written to
                    // the selector when it was made.
                    Text(
                        text = "Cerrar",
                        color = Color.White,
                        fontSize = if (isSmallScreen) 14.sp else 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * One row of the settings list. isSelected adds a border, a tinted background and bold text, and
 * each of these is sized down on small screens. The whole row is the click target.
 */
@Composable
fun EpisodeSettingsOption(
    text: String,
    isSelected: Boolean,
    isSmallScreen: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = if (isSmallScreen) 4.dp else 6.dp)
            .border(
                width = if (isSelected) (if (isSmallScreen) 1.dp else 1.5.dp) else 0.dp,
                color = if (isSelected) Color(0xFFAB47BC) else Color.Transparent,
                shape = RoundedCornerShape(if (isSmallScreen) 5.dp else 6.dp)
            )
            .background(
                color = if (isSelected) Color(0xFF6A1B9A).copy(alpha = 0.3f) else Color.Transparent,
                shape = RoundedCornerShape(if (isSmallScreen) 5.dp else 6.dp)
            )
            .clickable(onClick = onClick)
            .padding(if (isSmallScreen) 10.dp else 12.dp)
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = if (isSmallScreen) 12.sp else 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/**
 * Asks whether to resume at position or start over. It uses a Dialog whose onDismissRequest does
 * nothing, so Back or an outside tap does not close it; only the two buttons end it, through
 * onContinue or onRestart. selectedOption mirrors which button holds focus and drives the focused
 * border.
 */
@Composable
fun ContinueWatchingDialog(
    position: Long,
    duration: Long,
    isSmallScreen: Boolean,
    onContinue: () -> Unit,
    onRestart: () -> Unit
) {
    // Estado para navegación por teclado: 0 = Continuar, 1 = Reiniciar
    var selectedOption by remember { mutableIntStateOf(0) }

    // Focus requesters para cada botón
    val continueFocusRequester = remember { FocusRequester() }
    // One requester per button lets Up and Down move focus explicitly between the two buttons.
    val restartFocusRequester = remember { FocusRequester() }

    Dialog(onDismissRequest = {}) {
        // Enfocar primera opción al aparecer
        // The effect runs inside the dialog's own composition, where the button it focuses is.
        LaunchedEffect(Unit) {
            // Continue takes focus first, so pressing Enter right away resumes.
            continueFocusRequester.requestFocus()
        }
        Surface(
            modifier = Modifier
                .width(if (isSmallScreen) 380.dp else 450.dp)
                .wrapContentHeight(),
            shape = RoundedCornerShape(if (isSmallScreen) 12.dp else 16.dp),
            color = Color(0xFF2A2A2A)
        ) {
            Column(
                modifier = Modifier.padding(if (isSmallScreen) 20.dp else 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Continuar viendo",
                    color = Color.White,
                    fontSize = if (isSmallScreen) 20.sp else 24.sp,
                    fontWeight = FontWeight.Bold
                )
                
                Spacer(modifier = Modifier.height(if (isSmallScreen) 12.dp else 16.dp))
                
                // Both times are in whole seconds. Duration comes from the player screen and reads
                // as zero until the player has reported one.
                Text(
                    text = "Has visto hasta ${TimeFormatter.format((position/1000).toInt())} de ${TimeFormatter.format((duration/1000).toInt())}",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = if (isSmallScreen) 14.sp else 16.sp
                )
                
                Text(
                    text = "¿Deseas continuar desde donde lo dejaste?",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = if (isSmallScreen) 14.sp else 16.sp
                )
                
                Spacer(modifier = Modifier.height(if (isSmallScreen) 20.dp else 24.dp))
                
                // Botón Continuar
                DialogButton(
                    text = "Continuar (${TimeFormatter.format((position/1000).toInt())})",
                    icon = Icons.Filled.PlayArrow,
                    isFocused = selectedOption == 0,
                    isSelected = false,
                    isSmallScreen = isSmallScreen,
                    focusRequester = continueFocusRequester,
                    onClick = onContinue,
                    onFocusChanged = { focused -> if (focused) selectedOption = 0 },
                    onKeyEvent = { keyEvent ->
                        if (keyEvent.type == KeyEventType.KeyDown) {
                            when (keyEvent.key) {
                                // Down on Continue moves focus to Restart. Other keys return
                                // false; Enter and center never reach this handler, because
                                // DialogButton consumes them first.
                                Key.DirectionDown -> {
                                    selectedOption = 1
                                    restartFocusRequester.requestFocus()
                                    true
                                }
                                else -> false
                            }
                        } else false
                    }
                )

                // The Restart button below always gets the filled isSelected background, while
                // focus on either button is shown only by the border.
                Spacer(modifier = Modifier.height(if (isSmallScreen) 12.dp else 16.dp))

                // Botón Reiniciar
                DialogButton(
                    text = "Reiniciar desde el principio",
                    icon = Icons.Filled.Replay,
                    isFocused = selectedOption == 1,
                    isSelected = true,
                    isSmallScreen = isSmallScreen,
                    focusRequester = restartFocusRequester,
                    onClick = onRestart,
                    onFocusChanged = { focused -> if (focused) selectedOption = 1 },
                    onKeyEvent = { keyEvent ->
                        if (keyEvent.type == KeyEventType.KeyDown) {
                            when (keyEvent.key) {
                                // Up on Restart returns to Continue. Down is not handled here, so
                                // focus does not wrap around.
                                Key.DirectionUp -> {
                                    selectedOption = 0
                                    continueFocusRequester.requestFocus()
                                    true
                                }
                                else -> false
                            }
                        } else false
                    }
                )
            }
        }
    }
}

/**
 * Focusable, clickable button whose look combines two flags: isFocused draws the border and
 * isSelected picks the fill. focusRequester and onFocusChanged come before focusable in the chain,
 * so they attach to its focus target and report its state back.
 */
@Composable
fun DialogButton(
    text: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    isFocused: Boolean,
    isSelected: Boolean,
    isSmallScreen: Boolean,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    onKeyEvent: (KeyEvent) -> Boolean
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (isSmallScreen) 50.dp else 56.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { state -> onFocusChanged(state.isFocused) }
            .focusable()
            .onKeyEvent { keyEvent ->
                // Manejar Enter y el botón central del mando
                if (keyEvent.type == KeyEventType.KeyDown && (keyEvent.key == Key.Enter || keyEvent.key == Key.DirectionCenter)) {
                    // Enter or center triggers the click here. Every other key goes to the caller's
                    // handler, which decides whether it is consumed.
                    onClick()
                    // Returning true stops the event here, so the caller's handler never sees an
                    // Enter or center key-down.
                    true
                } else {
                    onKeyEvent(keyEvent)
                }
            }
            .border(
                width = if (isFocused) if (isSmallScreen) 2.dp else 3.dp else 0.dp,
                color = if (isFocused) Color(0xFFAB47BC) else Color.Transparent,
                shape = RoundedCornerShape(if (isSmallScreen) 6.dp else 8.dp)
            )
            .background(
                color = if (isSelected) Color(0xFF6A1B9A) else Color.White.copy(alpha = 0.2f),
                shape = RoundedCornerShape(if (isSmallScreen) 6.dp else 8.dp)
            )
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The icon reuses the button text as its content description.
            Icon(
                imageVector = icon,
                contentDescription = text,
                modifier = Modifier.size(if (isSmallScreen) 20.dp else 24.dp),
                tint = Color.White
            )
            Spacer(modifier = Modifier.width(if (isSmallScreen) 10.dp else 12.dp))
            Text(
                text = text,
                color = Color.White,
                fontSize = if (isSmallScreen) 14.sp else 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
