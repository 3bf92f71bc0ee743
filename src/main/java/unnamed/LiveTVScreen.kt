/*
 * Drives the live TV screen around one ExoPlayer held by the composable. The view model loads the
 * channel categories. The key handler moves a browsing cursor (categoryIndex, channelIndex), and
 * Enter copies it into the playing pair (playingCategoryIndex, playingChannelIndex). An effect
 * keyed on that pair starts the channel. The player card animates between a mini size beside the
 * list and the whole screen. reconnectPlayback counts retries in a StreamErrorState, waiting 2 s
 * before each restart and stopping with a final message after five.
 */
package unnamed

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.zalvatro.btv11.data.models.Channel
import com.zalvatro.btv11.data.models.ChannelCategory
import com.zalvatro.btv11.viewmodel.LiveTVUiState
import com.zalvatro.btv11.viewmodel.LiveTVViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * MINI shows the list beside the player card; EXPANDED hides the list and sizes the card to the
 * screen.
 */
enum class PlayerMode { MINI, EXPANDED }

/**
 * Where the cursor is in mini mode: on the channel list, or on the controls bar, where Enter
 * expands the player.
 */
enum class ContentFilter { CHANNELS, CONTROLS }

/**
 * Live TV: category tabs and the channel list beside a mini player, or the player alone when
 * expanded. Left/Right change category, Up/Down move through the channels (Down past the last
 * one reaches the controls bar), Enter plays the channel or expands, Back returns to mini or asks
 * before leaving. The first channel of the first category plays once the channels arrive.
 */
@Composable
fun LiveTVScreen(
    sectionName: String,
    apiPath: String,
    onBack: () -> Unit,
    viewModel: LiveTVViewModel = viewModel()
) {
    // The State object itself, not a snapshot, is handed to the listener and helpers, so they read
    // the latest value.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Same test as ResponsiveSizes.isCompact: e.g. 1920 x 1080 dp is full size, while 960 x 540 dp
    // is compact.
    val isCompact = configuration.screenWidthDp < 1280 || configuration.screenHeightDp < 720
    // Selected tab and channel under the cursor, and the category and row that are playing.
    val categoryIndex = remember { mutableStateOf(0) }
    val channelIndex = remember { mutableStateOf(0) }
    // Kept apart from the cursor so browsing other tabs does not change what plays; only Enter
    // copies the cursor over.
    val playingCategoryIndex = remember { mutableStateOf(0) }
    val playingChannelIndex = remember { mutableStateOf(0) }
    // Reset to CHANNELS on every tab change.
    val contentFilter = remember { mutableStateOf(ContentFilter.CHANNELS) }
    val playerMode = remember { mutableStateOf(PlayerMode.MINI) }
    // One holder shared by the player listener and the video content, so both see the same error
    // and retry count.
    val streamState = remember { mutableStateOf(StreamErrorState()) }
    val showExitDialog = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Remembered, so one player lives for the screen; the effect below hands it to PlayerDisposer
    // as its disposal result.
    val player = remember { ExoPlayer.Builder(context).build() }

    // Runs on entering composition and again whenever apiPath changes.
    LaunchedEffect(apiPath) {
        viewModel.loadChannels(apiPath)
    }

    // Keyed on the remembered player, so the listener is added once for the screen's lifetime.
    DisposableEffect(player) {
        val listener = PlayerStateListener(
            scope, player, context, streamState, playingCategoryIndex, playingChannelIndex, uiState
        )
        player.addListener(listener)
        PlayerDisposer(player, listener)
    }

    // Also keyed on categories, so a different list restarts playback; getOrNull turns an empty
    // list or out-of-range indices into a no-op.
    LaunchedEffect(playingCategoryIndex.value, playingChannelIndex.value, uiState.value.categories) {
        uiState.value.categories.getOrNull(playingCategoryIndex.value)?.contenido
            ?.getOrNull(playingChannelIndex.value)
            ?.let { PlayChannelAction(player, it, context, streamState).run() }
    }

    // Runs on every cursor move; the helper gets the state holders and reads current values from
    // them.
    LaunchedEffect(categoryIndex.value, channelIndex.value) {
        ScrollToSelectedChannel(listState, uiState, categoryIndex, channelIndex).run()
    }

    // Focus comes back to the screen when the exit dialog closes.
    LaunchedEffect(showExitDialog.value) {
        // This also runs on first composition, while the dialog is closed, giving the Box the
        // focus its onKeyEvent needs.
        if (!showExitDialog.value) focusRequester.requestFocus()
    }

    // The mini player takes 40% of the width at 16:9; expanded, the whole screen.
    val transition = updateTransition(playerMode.value, label = "playerMode")
    // Mini is 0.4 × screen width, e.g. 1920 → 768 dp; both sizes animate over the 500 ms tween.
    val playerWidth by transition.animateDp({ PlayerWidthTweenSpec(this) }, label = "playerWidth") {
        if (it == PlayerMode.MINI) (configuration.screenWidthDp * 0.4f).dp else configuration.screenWidthDp.dp
    }
    // Mini height keeps 16:9 of the mini width, e.g. 768 × 9 / 16 = 432 dp; expanded takes the
    // screen height, so its ratio follows the screen.
    val playerHeight by transition.animateDp({ PlayerHeightTweenSpec(this) }, label = "playerHeight") {
        if (it == PlayerMode.MINI) (configuration.screenWidthDp * 0.4f * 9 / 16).dp else configuration.screenHeightDp.dp
    }

    // Every D-pad key goes through this one focusable Box; key-up events return false and pass on.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A1A))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Read at key time, so the handler always sees the latest loaded categories.
                val categories = uiState.value.categories
                // 0 when the tab is missing or empty, so Down goes straight to the controls and
                // Enter plays nothing.
                val channelCount = categories.getOrNull(categoryIndex.value)?.contenido?.size ?: 0
                // Expanded, only Back, Escape, Enter and centre are handled, all collapsing to
                // mini; other keys are not consumed.
                if (playerMode.value == PlayerMode.EXPANDED) {
                    when (keyEvent.key) {
                        Key.Back, Key.Escape, Key.Enter, Key.DirectionCenter -> {
                            playerMode.value = PlayerMode.MINI
                            true
                        }
                        else -> false
                    }
                } else when (keyEvent.key) {
                    Key.DirectionLeft, Key.DirectionRight -> {
                        // E.g. on the last of 4 tabs Right gives next = 4, which fails the range
                        // check; the key is still consumed.
                        val next = categoryIndex.value + if (keyEvent.key == Key.DirectionRight) 1 else -1
                        if (next in categories.indices) {
                            categoryIndex.value = next
                            // The cursor returns to the first channel of the new tab; the playing
                            // channel stays as it was.
                            channelIndex.value = 0
                            contentFilter.value = ContentFilter.CHANNELS
                        }
                        true
                    }
                    Key.DirectionUp -> {
                        // From the controls Up returns to the list at the same channelIndex; at
                        // index 0 the cursor stays put.
                        if (contentFilter.value == ContentFilter.CONTROLS) contentFilter.value = ContentFilter.CHANNELS
                        else if (channelIndex.value > 0) channelIndex.value--
                        true
                    }
                    Key.DirectionDown -> {
                        // E.g. with 10 channels, Down at index 9 moves to the controls instead of
                        // index 10.
                        if (channelIndex.value < channelCount - 1) channelIndex.value++
                        else contentFilter.value = ContentFilter.CONTROLS
                        true
                    }
                    Key.Enter, Key.DirectionCenter -> {
                        // Enter on the controls expands the player. On the list, it copies the
                        // cursor into the playing pair, and the effect keyed on that pair plays
                        // the channel. The guard below skips this for an empty tab.
                        if (contentFilter.value == ContentFilter.CONTROLS) {
                            playerMode.value = PlayerMode.EXPANDED
                        } else if (channelIndex.value < channelCount) {
                            playingCategoryIndex.value = categoryIndex.value
                            playingChannelIndex.value = channelIndex.value
                        }
                        true
                    }
                    Key.Back, Key.Escape -> {
                        // In mini mode Back never leaves at once; the dialog below is the one
                        // given onBack.
                        showExitDialog.value = true
                        true
                    }
                    else -> false
                }
            }
    ) {
        Row(modifier = Modifier.fillMaxSize()) {
            // Unweighted, the player card is measured first; the channel overlay gets the rest.
            AnimatedVisibility(
                visible = playerMode.value == PlayerMode.MINI,
                modifier = Modifier.weight(1f)
            ) {
                // Gets the MutableStates themselves rather than their values; the category is null
                // for an empty or out-of-range tab.
                with(
                    LiveTVScreenContent(
                        isCompact, uiState.value.categories.getOrNull(categoryIndex.value), uiState,
                        categoryIndex, channelIndex, listState, playingCategoryIndex,
                        playingChannelIndex, contentFilter, playerMode
                    )
                ) { invoke() }
            }
            // In expanded mode the weighted list is hidden, so the card takes the animated
            // full-screen size.
            Card(
                modifier = Modifier.size(playerWidth, playerHeight),
                colors = CardDefaults.cardColors(containerColor = Color.Black)
            ) {
                // Rebuilt on each recomposition from the current error state, player and mode.
                with(AnimatedVideoPlayerContent(streamState.value, player, playerMode.value, isCompact)) {
                    Content()
                }
            }
        }
        // Overlays the top-left corner only while expanded; the button is given playerMode to
        // switch back.
        AnimatedVisibility(
            visible = playerMode.value == PlayerMode.EXPANDED,
            modifier = Modifier.align(Alignment.TopStart).padding(if (isCompact) 12.dp else 16.dp)
        ) {
            with(MiniToggleButton(isCompact, playerMode)) { Content() }
        }
    }

    if (showExitDialog.value) {
        // Dismissing only clears the flag; the effect keyed on it gives focus back to the screen.
        Dialog(onDismissRequest = { showExitDialog.value = false }) {
            Card(
                modifier = Modifier.width(if (isCompact) 300.dp else 400.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF2A2A2A))
            ) {
                // The first lambda clears the flag; onBack is passed through unchanged.
                with(ExitConfirmationContent(isCompact, { showExitDialog.value = false }, onBack)) {
                    invoke()
                }
            }
        }
    }
}

/**
 * Channel list of one category, each row with its now / next programme.
 */
@Composable
fun ColumnScope.ModernEPGGrid(
    contenido: List<Channel>,
    selectedChannelIndex: Int,
    playingChannelIndex: Int,
    listState: LazyListState,
    isCompact: Boolean,
    onChannelFocused: (Int) -> Unit,
    onChannelClick: (Int) -> Unit
) {
    // One ChannelItemContent, built from the whole list and both indices, draws every row by
    // index.
    val item = ChannelItemContent(
        contenido, selectedChannelIndex, playingChannelIndex, isCompact, onChannelClick, onChannelFocused
    )
    LazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(if (isCompact) 4.dp else 6.dp)
    ) {
        // Every row gets a null content type, so all rows fall in the same reuse group.
        items(count = contenido.size, contentType = ChannelContentTypeProvider(contenido)) { index ->
            with(item) { Content(index) }
        }
    }
}

/**
 * One channel: logo, name and now / next. The row under the cursor is tinted; the playing row
 * has a red border.
 */
@Composable
fun ModernChannelRow(
    channel: Channel,
    isSelected: Boolean,
    isPlaying: Boolean,
    isCompact: Boolean,
    onClick: () -> Unit
) {
    // One shape for clip and border, so the tint and the red outline share corners.
    val shape = RoundedCornerShape(if (isCompact) 6.dp else 8.dp)
    // Tint follows the cursor and the border follows playback, so one row can show both.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (isSelected) Color(0xFF9C27B0).copy(alpha = 0.6f) else Color.White.copy(alpha = 0.05f))
            .border(2.dp, if (isPlaying) Color(0xFFE53935) else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(if (isCompact) 6.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fit keeps the logo's aspect inside the square slot.
        AsyncImage(
            model = channel.poster,
            contentDescription = channel.nombre,
            modifier = Modifier.size(if (isCompact) 40.dp else 56.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.width(if (isCompact) 8.dp else 12.dp))
        Column {
            Text(
                text = channel.nombre,
                color = Color.White,
                fontSize = if (isCompact) 13.sp else 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The now line is dimmed less (0.8 alpha) than the next line (0.5).
            Text(
                text = "Ahora: ${channel.epgAhora}",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = if (isCompact) 11.sp else 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "Después: ${channel.epgDespues}",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = if (isCompact) 10.sp else 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Shown under the channel list when the cursor goes past its last channel; expands the player.
 */
@Composable
fun LiveTVControlsBar(visible: Boolean, isCompact: Boolean, onToggle: () -> Unit) {
    // When hidden nothing is emitted, so the bar takes no space in the column.
    if (visible) {
        Button(
            onClick = onToggle,
            modifier = Modifier.padding(vertical = if (isCompact) 6.dp else 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6A1B9A))
        ) {
            Text("Pantalla completa", fontSize = if (isCompact) 11.sp else 14.sp)
        }
    }
}

/**
 * The channel's urlVideo unchanged; context is unused. reconnectPlayback compares this with the
 * player's current URI.
 */
internal fun resolveStreamUrl(channel: Channel, context: Context): String = channel.urlVideo

/**
 * Counts one more attempt and shows "Reconectando..." over the video, then restarts the playing
 * channel after 2 s, unless another channel was put in meanwhile. After 5 failed attempts the
 * error panel stays; reaching READY or playing a channel clears the count.
 */
internal fun reconnectPlayback(
    player: ExoPlayer,
    state: StreamErrorState,
    writeState: (StreamErrorState) -> Unit,
    categoryIndex: Int,
    channelIndex: Int,
    categories: List<ChannelCategory>,
    scope: CoroutineScope,
    context: Context
) {
    // Returns without touching the state when the playing indices no longer name a channel.
    val channel = categories.getOrNull(categoryIndex)?.contenido?.getOrNull(channelIndex) ?: return
    // Checked before counting: attempts 1 to 5 each show a count, and the sixth failure only sets
    // the final message.
    if (state.retryCount >= 5) {
        writeState(state.copy(hasError = true, isReconnecting = false, errorMessage = "Canal no disponible"))
        return
    }
    // E.g. retryCount 2 gives attempt 3 and "Reconectando... (3/5)".
    val attempt = state.retryCount + 1
    writeState(
        state.copy(
            hasError = true, isReconnecting = true, retryCount = attempt,
            errorMessage = "Reconectando... ($attempt/5)", lastErrorTime = System.currentTimeMillis()
        )
    )
    // Each call launches its own delayed restart; nothing here cancels an earlier one, so the URI
    // check below decides.
    scope.launch {
        delay(2000)
        val streamUrl = resolveStreamUrl(channel, context)
        // The loaded item's URI must equal this channel's URL; a missing item or another channel
        // skips the restart.
        if (player.currentMediaItem?.localConfiguration?.uri?.toString() == streamUrl) {
            RestartChannelAction(player, channel, context).run()
        }
    }
}

/**
 * Thin accessors over the screen's holders, for helpers that receive the holders rather than
 * values.
 */
internal fun readChannelState(state: MutableState<StreamErrorState>): StreamErrorState = state.value

internal fun writeStreamState(state: MutableState<StreamErrorState>, value: StreamErrorState) {
    state.value = value
}

internal fun StreamErrorState.isFrozenState(): Boolean = isFrozen

internal fun setPlayerMode(state: MutableState<PlayerMode>, mode: PlayerMode) {
    state.value = mode
}

internal fun State<LiveTVUiState>.readUiState(): LiveTVUiState = value
