/*
 * Shows a series' seasons as a scrollable list of episode rows over a blurred backdrop, and lets a
 * remote control move a season/episode cursor through it. Episodes come from EpisodesViewModel,
 * loaded by series.cve on entry or on retry. Watch progress comes from WatchHistoryRepository as a
 * flow collected into seriesProgress. Two indexes, selectedSeasonIndex and selectedEpisodeIndex,
 * form a shared cursor: arrow keys, focus changes reported by SeasonRow and the progress effect
 * all write to them, and a separate effect scrolls the list whenever the season index changes.
 * Choosing an episode calls onEpisodeClick with a flag that is true only for the unfinished
 * episode recorded in the progress.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zalvatro.btv11.R
import com.zalvatro.btv11.data.models.Episode
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import com.zalvatro.btv11.viewmodel.EpisodesViewModel
import kotlinx.coroutines.launch
import androidx.compose.runtime.collectAsState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EpisodesScreen(
    series: Series,
    onBack: () -> Unit,
    onEpisodeClick: (Episode, Boolean) -> Unit,
    viewModel: EpisodesViewModel = viewModel()
) {
    val context = LocalContext.current
    // The repository is built from the current context and kept by remember, so recompositions
    // reuse one instance instead of constructing a new one each time.
    val watchHistoryRepository = remember { WatchHistoryRepository(context) }

    // Read from the current configuration, so the size decisions below are recomputed when it
    // changes, such as on rotation.
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp
    val screenHeight = configuration.screenHeightDp
    // Both sides are in dp. A 1280x720 dp screen counts as a streaming device, while a 411x891 dp
    // phone fails the width test and is treated as small. Every size choice below branches on
    // this.
    val isStreamingDevice = screenWidth >= 1280 && screenHeight >= 720
    // Smaller screens use reduced paddings and font sizes
    val isSmallScreen = !isStreamingDevice

    // Collect series progress state
    val seriesProgress by watchHistoryRepository.getSeriesProgress(series.cve).collectAsState(initial = WatchHistoryRepository.SeriesProgress())

    // Estado de cursor (selección) para soporte de control remoto
    var selectedSeasonIndex by remember { mutableStateOf(0) } // Index de temporada seleccionada
    // Both indexes start at 0 and only mean something against uiState.seasons. The key handlers
    // keep them in range, and the Enter path still reads them through getOrNull.
    var selectedEpisodeIndex by remember { mutableStateOf(0) } // Index de episodio seleccionado dentro de la temporada
    // Attached to the root Column below, which must hold focus for onKeyEvent to receive
    // remote-control keys.
    val uiFocusRequester = remember { FocusRequester() }

    // Estado de la UI
    val uiState by viewModel.state.collectAsStateWithLifecycle()

    // Autoscroll logic
    val listState = rememberLazyListState()
    // Scope tied to this composable rather than to one effect. A scroll started from the season
    // effect keeps running when that effect restarts, and it is cancelled only when the screen
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Autoscroll y selección automática cuando cambian las temporadas o el progreso
    LaunchedEffect(uiState.seasons, seriesProgress) {
        // Runs again whenever the season list or the stored progress changes, and does nothing
        // until seasons are loaded and progress exists. Example: with progress at season 2,
        // episode 5 and seasons numbered 1, 2, 3, the cursor moves to season index 1 and to the
        // index of the episode whose capitulo is 5.
        if (uiState.seasons.isNotEmpty() && seriesProgress.hasProgress) {
            // Matches on the season's numero, not its position, so unordered or gapped numbering
            // still finds the right row. A miss gives -1 and leaves the cursor untouched.
            val targetSeasonIdx = uiState.seasons.indexOfFirst { it.numero == seriesProgress.seasonNumber }
            if (targetSeasonIdx >= 0) {
                selectedSeasonIndex = targetSeasonIdx
                val targetSeason = uiState.seasons[targetSeasonIdx]
                val targetEpIdx = targetSeason.episodios.indexOfFirst { it.capitulo == seriesProgress.episodeNumber }
                // If the episode is not found in that season, the season index still moves, but
                // selectedEpisodeIndex keeps whatever value it had before.
                if (targetEpIdx >= 0) {
                    selectedEpisodeIndex = targetEpIdx
                }
            }
        }
    }

    // Autoscroll cuando cambia el cursor vertical (temporada)
    LaunchedEffect(selectedSeasonIndex) {
        // Each change of selectedSeasonIndex, whether from keys, focus or the progress effect,
        // scrolls to that season. The item index equals the season index because the list emits
        // one item per season. scrollOffset is in pixels, so the negative value places the chosen
        // row 80 or 100 px below the top, leaving part of the previous row visible.
        coroutineScope.launch {
            // Scroll a la temporada seleccionada con un pequeño desplazamiento negativo
            listState.animateScrollToItem(index = selectedSeasonIndex, scrollOffset = if (isSmallScreen) -80 else -100)
        }
    }

    // Remembered per series. A poster value starting with "http" (which also covers "https") is
    // used as given. Any other value is treated as a relative name and appended to the fixed base.
    val posterUrl = remember(series) {
        if (series.poster.startsWith("http")) series.poster else "https://media.example/posters/" + series.poster
    }

    // Cargar episodios al entrar
    LaunchedEffect(series.cve) {
        // Keyed on series.cve, so the view model loads once on entry and again only if a different
        // series is passed in, not on every recomposition.
        viewModel.loadEpisodes(series.cve)
    }

    // Aplicar foco al abrir la pantalla
    LaunchedEffect(Unit) {
        // Runs once after the first composition, when the focusRequester modifier is already
        // attached. Without this the Column never receives key events and the remote cannot move
        // the cursor.
        uiFocusRequester.requestFocus()
    }

    // Drawn in layers: the blurred backdrop, a darkening gradient for text contrast, then the
    // content column on top.
    Box(modifier = Modifier.fillMaxSize()) {
        // Imagen de fondo con blur
        AsyncImage(
            model = series.fondo,
            contentDescription = "Fondo",
            modifier = Modifier
                .fillMaxSize()
                .blur(if (isSmallScreen) 2.dp else 3.dp),
            contentScale = ContentScale.Crop
        )

        // Overlay oscuro
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.3f),
                            Color.Black.copy(alpha = 0.4f),
                            Color.Black.copy(alpha = 0.6f)
                        )
                    )
                )
        )

        // The whole content column is the single focus target for key handling. Key-downs are
        // handled only once seasons exist. Key-ups, and any key while the list is empty, return
        // false so they pass on to other handlers. Each arrow branch returns true even at a
        // boundary, so an edge press is consumed instead of moving focus elsewhere.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(uiFocusRequester)
                .focusable()
                .onKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown && uiState.seasons.isNotEmpty()) {
                        when (keyEvent.key) {
                            Key.DirectionDown -> {
                                // Navegación vertical entre temporadas
                                if (selectedSeasonIndex < uiState.seasons.size - 1) {
                                    // Moving to another season resets the episode cursor to 0,
                                    // because the previous index may exceed the new season's
                                    // episode count.
                                    selectedSeasonIndex++
                                    selectedEpisodeIndex = 0
                                }
                                true
                            }
                            Key.DirectionUp -> {
                                // Stops at season 0, with the same episode reset as the down
                                // branch.
                                if (selectedSeasonIndex > 0) {
                                    selectedSeasonIndex--
                                    selectedEpisodeIndex = 0
                                }
                                true
                            }
                            Key.DirectionRight -> {
                                // Navegación horizontal
                                val currentSeason = uiState.seasons.getOrNull(selectedSeasonIndex)
                                // Bounded by the current season's size. With 8 episodes the cursor
                                // stops at index 7, and a season with no episodes never advances
                                // past 0.
                                if (currentSeason != null && selectedEpisodeIndex < currentSeason.episodios.size - 1) {
                                    selectedEpisodeIndex++
                                }
                                true
                            }
                            Key.DirectionLeft -> {
                                // Only the lower bound matters here, so no season lookup is
                                // needed.
                                if (selectedEpisodeIndex > 0) {
                                    selectedEpisodeIndex--
                                }
                                true
                            }
                            Key.Enter, Key.DirectionCenter -> {
                                // Using getOrNull at both levels means a cursor pointing past the
                                // data does nothing instead of throwing.
                                val currentSeason = uiState.seasons.getOrNull(selectedSeasonIndex)
                                val currentEpisode = currentSeason?.episodios?.getOrNull(selectedEpisodeIndex)
                                if (currentEpisode != null) {
                                    // The resume flag is true only for the episode saved in the
                                    // progress, and only while it is under 95% watched. Example:
                                    // with progress 0.50 on season 1, episode 3, choosing that
                                    // episode gives true. At 0.97, or for any other episode, it
                                    // gives false. The list's click handler repeats this rule, so
                                    // change both together.
                                    val isCurrentProgress = seriesProgress.hasProgress &&
                                                          currentEpisode.temporada == seriesProgress.seasonNumber &&
                                                          currentEpisode.capitulo == seriesProgress.episodeNumber &&
                                                          seriesProgress.progressPercentage < 0.95f

                                    onEpisodeClick(currentEpisode, isCurrentProgress)
                                }
                                true
                            }
                            Key.Back, Key.Escape -> {
                                // Back and Escape both leave the screen and are consumed here.
                                onBack()
                                true
                            }
                            else -> false
                        }
                    } else false
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // TopBar con el nombre de la serie, botón de regreso y logo
            TopAppBar(
                title = {
                    Text(
                        text = series.tituloLatino,
                        color = Color.White,
                        fontSize = if (isSmallScreen) 14.sp else 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                },
                modifier = Modifier.height(if (isSmallScreen) 40.dp else 50.dp),
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The icon, bar height and logo size all shrink together on small screens.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Volver",
                            modifier = Modifier.size(if (isSmallScreen) 20.dp else 24.dp),
                            tint = Color.White
                        )
                    }
                },
                actions = {
                    Image(
                        painter = painterResource(id = R.drawable.logo),
                        contentDescription = "Logo",
                        modifier = Modifier
                            .height(if (isSmallScreen) 28.dp else 35.dp)
                            .width(if (isSmallScreen) 90.dp else 110.dp)
                            .padding(end = if (isSmallScreen) 8.dp else 12.dp),
                        contentScale = ContentScale.Fit
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF6A1B9A).copy(alpha = 0.85f)
                )
            )

            // Estados de carga
            when {
                // Branches are tested in order: loading hides any error or earlier seasons, and an
                // error hides seasons. When none of the three holds, nothing is drawn below the
                // bar.
                uiState.isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(if (isSmallScreen) 32.dp else 40.dp),
                                color = Color(0xFF9C27B0),
                                strokeWidth = if (isSmallScreen) 3.dp else 4.dp
                            )
                            Spacer(modifier = Modifier.height(if (isSmallScreen) 12.dp else 16.dp))
                            Text(
                                text = "Cargando episodios...",
                                color = Color.White,
                                fontSize = if (isSmallScreen) 13.sp else 16.sp
                            )
                        }
                    }
                }
                // Reached only when not loading. The retry button below restarts the load without
                // leaving the screen.
                uiState.error != null -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = "Error al cargar episodios",
                                color = Color.White,
                                fontSize = if (isSmallScreen) 14.sp else 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(if (isSmallScreen) 6.dp else 8.dp))
                            Text(
                                text = uiState.error ?: "Error desconocido",
                                color = Color(0xFFAAAAAA),
                                fontSize = if (isSmallScreen) 11.sp else 14.sp
                            )
                            Spacer(modifier = Modifier.height(if (isSmallScreen) 12.dp else 16.dp))
                            // Retry goes through the private helper, which asks the view model to
                            // load the same series.cve again.
                            Button(
                                onClick = { loadEpisodes(viewModel, series) },
                                modifier = Modifier.height(if (isSmallScreen) 36.dp else 48.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6A1B9A))
                            ) {
                                Text(text = "Reintentar", fontSize = if (isSmallScreen) 11.sp else 14.sp)
                            }
                        }
                    }
                }
                uiState.seasons.isNotEmpty() -> {
                    // Shares listState with the season autoscroll effect, which is how cursor
                    // changes scroll this list.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(vertical = if (isSmallScreen) 12.dp else 16.dp)
                    ) {
                        // One item per season, so the item index and the season index are the same
                        // number.
                        items(uiState.seasons.size) { seasonIndex ->
                            val season = uiState.seasons[seasonIndex]
                            // Only the selected season's row receives the episode cursor. Every
                            // other row gets -1, which matches no episode index. Focus landing on
                            // an episode in any row moves both indexes to it, and that triggers
                            // the autoscroll when the season changes. The click path repeats the
                            // resume rule used for Enter.
                            SeasonRow(
                                seasonNumber = season.numero,
                                episodes = season.episodios,
                                posterUrl = posterUrl,
                                seriesProgress = seriesProgress,
                                selectedIndex = if (seasonIndex == selectedSeasonIndex) selectedEpisodeIndex else -1,
                                onEpisodeSelected = { epIdx ->
                                    // Actualizar selección cuando un episodio obtiene foco
                                    selectedSeasonIndex = seasonIndex
                                    selectedEpisodeIndex = epIdx
                                },
                                onEpisodeClick = { episode ->
                                    val isCurrentProgress = seriesProgress.hasProgress &&
                                                          episode.temporada == seriesProgress.seasonNumber &&
                                                          episode.capitulo == seriesProgress.episodeNumber &&
                                                          seriesProgress.progressPercentage < 0.95f

                                    onEpisodeClick(episode, isCurrentProgress)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Thin wrapper used by the retry button. It makes the same view model call as the initial load
 * effect, keyed on the series' cve.
 */
private fun loadEpisodes(
    viewModel: EpisodesViewModel,
    series: Series
) {
    viewModel.loadEpisodes(series.cve)
}
