/*
 * Shows a browsing screen of series grouped into category rows, navigated with directional keys.
 * The selection is two integer states owned here, a row index and a card index within that row.
 * `selectedSeries` is derived from those two indices and `uiState.categories`. It drives a delayed
 * background change, list scrolling and `viewModel.updatePagination`. On first composition the
 * screen starts `refresh` and `loadSeries(apiPath, false, false)`. When categories arrive, a
 * one-time restore copies the view model's saved indices into the selection and sets `dataLoaded`.
 * That flag gates the later scroll and pagination effects, so their first run with indices 0 and 0
 * reports nothing before the restore.
 */
package unnamed

import android.app.Application
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.viewmodel.SeriesViewModel
import com.zalvatro.btv11.viewmodel.SeriesViewModelFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both exits, the Back or Escape key and the "Volver" button, call `updatePagination(0, 0, 0)` and
 * then `onBack`. The default view model is built by `SeriesViewModelFactory` from the
 * `Application` behind the current context.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeriesScreen(
    sectionName: String,
    apiPath: String,
    onBack: () -> Unit,
    onSeriesClick: (Series) -> Unit = {},
    viewModel: SeriesViewModel = viewModel(
        factory = SeriesViewModelFactory(
            LocalContext.current.applicationContext as Application
        )
    )
) {
    // Each new `uiState` value recomposes the screen, and collection pauses while the lifecycle is
    // below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp
    val screenHeight = configuration.screenHeightDp
    // Either dimension below its threshold marks the screen as small. For example, 1280x720 dp is
    // not small, while 1280x600 dp or 960x720 dp is.
    val isSmallScreen = screenWidth < 1280 || screenHeight < 720
    // This flag lives as long as the screen stays in composition, so the restore below runs once
    // each time the screen is shown.
    val dataLoaded = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        viewModel.refresh()
    }

    // `vCatIndex` indexes `uiState.categories`, and `vSeriesIndex` indexes the `contenido` list of
    // that category.
    val vCatIndex = remember {
        mutableIntStateOf(0)
    }
    val vSeriesIndex = remember {
        mutableIntStateOf(0)
    }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // `fondoActual` holds the URL the Crossfade shows, and `fondoPendiente` holds the most
    // recently requested one. An empty string means no background yet.
    val fondoActual = remember { mutableStateOf("") }
    val fondoPendiente = remember { mutableStateOf("") }

    // Both lookups use `getOrNull`, so an index past the end gives null instead of throwing. With
    // an empty category list, or a card index of 3 in a row of 2, the result is null.
    val selectedSeries: Series? = remember(vCatIndex.intValue, vSeriesIndex.intValue, uiState.categories) {
        val categories = uiState.categories
        val catIndex = vCatIndex.intValue
        val seriesIndex = vSeriesIndex.intValue

        val category = categories.getOrNull(catIndex)
        category?.contenido?.getOrNull(seriesIndex)
    }

    // Anti-parpadeo: el fondo solo cambia si la selección se mantiene 500 ms
    LaunchedEffect(selectedSeries) {
        // Each new selection restarts this effect, which cancels the previous delay. If the user
        // moves right three times within 500 ms, only the last series gets its background. A null
        // selection keeps the current background.
        selectedSeries?.let { series ->
            fondoPendiente.value = series.fondo
            delay(500)
            if (fondoPendiente.value == series.fondo) {
                fondoActual.value = series.fondo
            }
        }
    }

    // The effect is keyed on `apiPath`, so it runs again if the screen receives a different path
    // while it is still shown.
    LaunchedEffect(apiPath) {
        viewModel.loadSeries(apiPath, false, false)
    }

    // Restaura la posición guardada una sola vez, cuando llegan las categorías
    LaunchedEffect(uiState.categories) {
        if (uiState.categories.isNotEmpty() && !dataLoaded.value) {
            // Because the effect is keyed on the category list, a new list arriving during this
            // 300 ms wait cancels the run and starts it again with the new list.
            delay(300)
            // For example, with 5 categories a saved row index of 7 becomes 4. With 10 cards in
            // that row, a saved card index of 12 becomes 9.
            val targetCategoryIndex = uiState.selectedCategoryIndex.coerceIn(0, uiState.categories.size - 1)
            val targetSeriesIndex = uiState.selectedSeriesIndex
                .coerceIn(0, maxOf(0, uiState.categories[targetCategoryIndex].contenido.size - 1))

            // The stored indices are clamped to the reloaded list, so they always select a card.
            vCatIndex.intValue = targetCategoryIndex
            vSeriesIndex.intValue = targetSeriesIndex

            val safeTarget = vCatIndex.intValue.coerceIn(0, uiState.categories.size - 1)
            // The list holds one item per category, so the item index equals the row index, and
            // offset 0 puts that row at the top.
            listState.scrollToItem(safeTarget, 0)

            // This flag is set last, after the scroll, and from then on the effects below act on
            // index changes.
            dataLoaded.value = true
        }
    }

    // The scroll runs in the composition scope instead of this effect's own coroutine. A quick
    // second row change therefore does not cancel a scroll that is already running.
    LaunchedEffect(vCatIndex.intValue) {
        if (uiState.categories.isNotEmpty() && dataLoaded.value) {
            coroutineScope.launch {
                listState.scrollToItem(vCatIndex.intValue)
            }
        }
    }

    // Every change of row or card reports both indices plus the first visible list item to the
    // view model.
    LaunchedEffect(vCatIndex.intValue, vSeriesIndex.intValue) {
        if (uiState.categories.isNotEmpty() && dataLoaded.value) {
            viewModel.updatePagination(
                vCatIndex.intValue,
                vSeriesIndex.intValue,
                listState.firstVisibleItemIndex
            )
        }
    }

    // The Column below owns this requester, so it takes focus right after the first composition
    // and receives key events without any touch.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // FONDO PRINCIPAL
        Crossfade(
            targetState = fondoActual.value,
            animationSpec = tween(800),
            label = "background"
        ) { backgroundUrl ->
            if (backgroundUrl.isNotEmpty()) {
                // The blur radius is 2 dp on small screens and 3 dp otherwise. The gradient then
                // darkens the image from 30% black at the top to 60% at the bottom, and the
                // Crossfade blends old and new URLs over 800 ms.
                AsyncImage(
                    model = backgroundUrl,
                    contentDescription = "Fondo",
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(if (isSmallScreen) 2.dp else 3.dp),
                    contentScale = ContentScale.Crop
                )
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
            } else {
                // Until a selection has been held for 500 ms, the URL is empty and this flat dark
                // fill is drawn.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF1A1A1A))
                )
            }
        }

        // CONTENIDO
        Column(
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .focusable()
                .onKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown && uiState.categories.isNotEmpty()) {
                        // Keys are handled only on KeyDown and only when categories exist, and
                        // other events return false so they propagate. Arrow keys return true even
                        // at the edges, which keeps focus inside this Column.
                        when (keyEvent.key) {
                            Key.DirectionDown -> {
                                // Moving down or up resets the card index to 0. Down stops at the
                                // last row: with 4 rows, index 3 stays at 3.
                                if (vCatIndex.intValue < uiState.categories.size - 1) {
                                    vCatIndex.intValue++
                                    vSeriesIndex.intValue = 0
                                }
                                true
                            }
                            Key.DirectionUp -> {
                                if (vCatIndex.intValue > 0) {
                                    vCatIndex.intValue--
                                    vSeriesIndex.intValue = 0
                                }
                                true
                            }
                            Key.DirectionRight -> {
                                val category = uiState.categories.getOrNull(vCatIndex.intValue)
                                // Right stops at the last card. With 20 cards, the index moves 14
                                // to 15 and the `size - 5` check fires from 15 through 19. It
                                // fires again on each further press while `currentApiPath` is not
                                // null.
                                if (category != null && vSeriesIndex.intValue < category.contenido.size - 1) {
                                    vSeriesIndex.intValue++
                                    // Cerca del final de la fila se pide la siguiente página
                                    if (vSeriesIndex.intValue >= category.contenido.size - 5) {
                                        viewModel.currentApiPath?.let {
                                            viewModel.loadSeries(it, false, true)
                                        }
                                    }
                                }
                                true
                            }
                            Key.DirectionLeft -> {
                                // Left stops at card 0 and does not wrap to the previous row.
                                if (vSeriesIndex.intValue > 0) {
                                    vSeriesIndex.intValue--
                                }
                                true
                            }
                            Key.Enter, Key.DirectionCenter -> {
                                // With no valid selection nothing opens, but the key is still
                                // consumed.
                                selectedSeries?.let { onSeriesClick(it) }
                                true
                            }
                            Key.Back, Key.Escape -> {
                                viewModel.updatePagination(0, 0, 0)
                                onBack()
                                true
                            }
                            else -> false
                        }
                    } else false
                }
        ) {
            TopAppBar(
                title = {
                    Text(
                        text = sectionName,
                        color = Color.White,
                        fontSize = if (isSmallScreen) 14.sp else 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                modifier = Modifier.height(if (isSmallScreen) 40.dp else 50.dp),
                navigationIcon = {
                    Button(
                        onClick = {
                            viewModel.updatePagination(0, 0, 0)
                            onBack()
                        }
                    ) {
                        Text("Volver", fontSize = if (isSmallScreen) 11.sp else 14.sp)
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

            // Branch priority is loading, then error, then categories. When the screen is not
            // loading, has no error and has an empty list, nothing is drawn below the bar.
            when {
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
                                text = "Cargando series...",
                                fontSize = if (isSmallScreen) 13.sp else 16.sp,
                                color = Color.White
                            )
                        }
                    }
                }

                uiState.error != null -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "Error al cargar series",
                                fontSize = if (isSmallScreen) 14.sp else 18.sp,
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(if (isSmallScreen) 6.dp else 8.dp))
                            Text(
                                text = uiState.error ?: "Error desconocido",
                                fontSize = if (isSmallScreen) 11.sp else 14.sp,
                                color = Color(0xFFAAAAAA)
                            )
                            Spacer(modifier = Modifier.height(if (isSmallScreen) 12.dp else 16.dp))
                            // Retry clears `currentApiPath` and calls `loadSeries` with the second
                            // argument set to true. The initial load passed false for that
                            // argument.
                            Button(
                                onClick = {
                                    viewModel.currentApiPath = null
                                    viewModel.loadSeries(apiPath, true, false)
                                },
                                modifier = Modifier.height(if (isSmallScreen) 36.dp else 48.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF6A1B9A)
                                )
                            ) {
                                Text(text = "Reintentar", fontSize = if (isSmallScreen) 11.sp else 14.sp)
                            }
                        }
                    }
                }

                uiState.categories.isNotEmpty() -> {
                    // This list shares `listState` with the restore and scroll effects. Those
                    // effects rely on item index N being category N.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(0.dp, if (isSmallScreen) 12.dp else 16.dp)
                    ) {
                        // Tapping a card sets both indices, which restarts the background, scroll
                        // and pagination effects just as key navigation does.
                        val categories = uiState.categories
                        // One row per category; only the row of vCatIndex has a selected card.
                        itemsIndexed(categories) { index, category ->
                            SeriesRow(
                                categoryName = category.nombre,
                                seriesList = category.contenido,
                                selectedIndex = if (index == vCatIndex.intValue) vSeriesIndex.intValue else -1,
                                onSeriesSelected = { vCatIndex.intValue = index; vSeriesIndex.intValue = it },
                                onSeriesClick = onSeriesClick
                            )
                        }
                    }
                }
            }
        }
    }
}
