/*
 * Shows a vertically scrolling list of movie categories driven by a MoviesViewModel, whose uiState
 * is collected here and whose saved selection is restored once, on the first non-empty load. D-pad
 * key events on the main Column move a category and movie selection held in local state. Each
 * change is written back through updatePagination, and moving near the end of a row asks
 * loadMovies for more. The selected movie's `fondo` becomes a blurred, crossfaded backdrop after a
 * 500 ms wait. buildMovieList turns the categories into LazyColumn rows and hands each MovieItem
 * the shared selection and list state.
 */
package unnamed

import android.app.Application
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zalvatro.btv11.R
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.viewmodel.MoviesViewModel
import com.zalvatro.btv11.viewmodel.MoviesViewModelFactory
import kotlinx.coroutines.launch
import androidx.compose.ui.platform.LocalContext

/**
 * When no viewModel is passed, viewModel() supplies one built by MoviesViewModelFactory from the
 * application context, so it belongs to the current ViewModelStoreOwner and not to this
 * composable; the default onMovieClick makes Enter a no-op.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoviesScreen(
        sectionName: String,
        apiPath: String,
        onBack: () -> Unit,
        onMovieClick: (Movie) -> Unit = {},
        viewModel: MoviesViewModel =
                viewModel(
                        factory =
                                MoviesViewModelFactory(
                                        LocalContext.current.applicationContext as
                                                Application
                                )
                )
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and every
    // read of uiState below recomposes when a new state arrives.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    // Both dp sizes must pass: 1280x720 counts as TV, while 1280x719 does not; the flag only picks
    // sizes, blur strength and the back-button label.
    val isTV =
            configuration.screenWidthDp >= 1280 &&
                    configuration.screenHeightDp >= 720

    // Indica si ya se restauró la posición guardada en el ViewModel
    var isPositionRestored by remember { mutableStateOf(false) }

    // Cargar películas iniciales
    LaunchedEffect(Unit) { viewModel.refresh() }

    // Indexes into uiState.categories and into that category's contenido; they start at 0,0 until
    // the restore effect replaces them with the ViewModel's saved values.
    var selectedCategory by remember { mutableIntStateOf(0) }
    var selectedMovie by remember { mutableIntStateOf(0) }
    // Used once at start to focus the Column, so key events reach its onKeyEvent handler.
    val focusRequester = remember { FocusRequester() }
    // Shared by the LazyColumn, buildMovieList, the restore and auto-scroll effects and the saved
    // pagination position.
    val categoryListState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Estados para el fondo con delay
    var currentBackdrop by remember { mutableStateOf("") }
    var pendingBackdrop by remember { mutableStateOf("") }

    // getOrNull at both levels turns an empty list or an out-of-range index into null, so Enter
    // and the backdrop effect then do nothing; keying on uiState.categories recomputes it when a
    // reload or new page replaces the list.
    val currentMovie =
            remember(selectedCategory, selectedMovie, uiState.categories) {
                uiState.categories.getOrNull(selectedCategory)?.contenido?.getOrNull(selectedMovie)
            }

    // Delay para el fondo - esperar 500ms antes de cambiar
    LaunchedEffect(currentMovie) {
        // Compose cancels and restarts this effect on every change of currentMovie, so a run still
        // in its delay is dropped and only a movie kept selected for 500 ms reaches
        // currentBackdrop; a null movie leaves the last backdrop showing.
        currentMovie?.let { movie ->
            // Actualizar inmediatamente el fondo pendiente
            pendingBackdrop = movie.fondo

            // Esperar 500ms antes de aplicar el fondo
            kotlinx.coroutines.delay(500)

            // Aplicar el fondo solo si sigue siendo el pendiente
            // (evita aplicar fondos obsoletos si el usuario navegó rápido)
            if (pendingBackdrop == movie.fondo) {
                // Changing currentBackdrop changes the Crossfade target below, which fades to the
                // new image over 800 ms.
                currentBackdrop = movie.fondo
            }
        }
    }

    // Keyed on apiPath, so opening the screen with a different path requests that path's first
    // page (loadMore false); forceReload false leaves any reuse of existing data to loadMovies.
    LaunchedEffect(apiPath) { viewModel.loadMovies(apiPath, forceReload = false, loadMore = false) }

    // Hacer scroll a la categoría seleccionada después de que las películas se carguen
    LaunchedEffect(uiState.categories) {
        // Keyed on the category list, so it retries until the list is non-empty; after the flag
        // turns true, later list updates such as appended pages no longer snap the selection back
        // to the saved one.
        if (uiState.categories.isNotEmpty() && !isPositionRestored) {
            // Esperar a que la UI se renderice
            kotlinx.coroutines.delay(300)

            // Actualizar los estados de selección desde el ViewModel, dentro de la lista recargada
            selectedCategory = uiState.selectedCategoryIndex.coerceIn(0, uiState.categories.size - 1)
            // maxOf guards an empty contenido, where coerceIn(0, -1) would throw, and gives the
            // range 0..0 instead; for example, a saved movie index of 12 in a row of 8 movies
            // becomes 7.
            selectedMovie = uiState.selectedMovieIndex.coerceIn(0, maxOf(0, uiState.categories[selectedCategory].contenido.size - 1))

            // Scroll a la categoría con padding top 0
            val targetIndex = selectedCategory.coerceIn(0, uiState.categories.size - 1)
            // scrollToItem jumps without animation and puts the restored category at the top with
            // offset 0; targetIndex equals selectedCategory because it was already clamped above.
            categoryListState.scrollToItem(targetIndex, 0)
            // From here on the auto-scroll and save effects below are allowed to run.
            isPositionRestored = true
        }
    }

    // Scroll automático al cambiar categoría
    LaunchedEffect(selectedCategory) {
        // The flag check keeps this from animating before the restore jump has placed the list.
        if (uiState.categories.isNotEmpty() && isPositionRestored) {
            // Launched in the screen's scope rather than the effect's, so the animation is not
            // tied to this effect's lifetime when selectedCategory changes again.
            scope.launch { categoryListState.animateScrollToItem(selectedCategory, 0) }
        }
    }

    // Guardar estado de navegación cuando cambie
    LaunchedEffect(selectedCategory, selectedMovie) {
        // Before restore, selection is still the initial 0,0, and saving it would overwrite the
        // indexes that restore reads back from the ViewModel.
        if (uiState.categories.isNotEmpty() && isPositionRestored) {
            // Para la paginación, usamos la posición actual
            val currentPosition = categoryListState.firstVisibleItemIndex

            // The third argument is the first visible row at the moment the save runs, which can
            // differ from selectedCategory while the list is scrolled or still animating.
            viewModel.updatePagination(selectedCategory, selectedMovie, currentPosition)
        }
    }

    // Solicitar focus al inicio
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Contenedor principal con fondo
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Fondo con animación de crossfade
        androidx.compose.animation.Crossfade(
                targetState = currentBackdrop,
                animationSpec = androidx.compose.animation.core.tween(durationMillis = 800),
                label = "background"
        ) { backdrop ->
            if (backdrop.isNotEmpty()) {
                // Crop fills the screen while keeping the image's aspect ratio, and the blur is 3
                // dp on TV and 2 dp otherwise.
                AsyncImage(
                        model = backdrop,
                        contentDescription = "Fondo",
                        modifier = Modifier.fillMaxSize().blur(if (isTV) 3.dp else 2.dp),
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop
                )

                // A black gradient drawn over the image, going from 0.3 alpha at the top to 0.6 at
                // the bottom.
                Box(
                        modifier =
                                Modifier.fillMaxSize()
                                        .background(
                                                androidx.compose.ui.graphics.Brush.verticalGradient(
                                                        colors =
                                                                listOf(
                                                                        Color.Black.copy(
                                                                                alpha = 0.3f
                                                                        ),
                                                                        Color.Black.copy(
                                                                                alpha = 0.4f
                                                                        ),
                                                                        Color.Black.copy(
                                                                                alpha = 0.6f
                                                                        )
                                                                )
                                                )
                                        )
                )
            } else {
                // An empty backdrop shows a plain dark fill; this includes the initial value,
                // before any movie has stayed selected for 500 ms.
                Box(modifier = Modifier.fillMaxSize().background(Color(0xFF1A1A1A)))
            }
        }
        // Contenido principal con Column
        Column(
                modifier =
                        Modifier.fillMaxSize()
                                .focusRequester(focusRequester)
                                .focusable()
                                .onKeyEvent { keyEvent ->
                                    if (keyEvent.type == KeyEventType.KeyDown &&
                                                    uiState.categories.isNotEmpty()
                                    ) {
                                        // Only KeyDown events are handled, and only when
                                        // categories exist; each listed key returns true even when
                                        // it cannot move, so the event is consumed, while other
                                        // keys and KeyUp return false so other handlers can see
                                        // them.
                                        when (keyEvent.key) {
                                            Key.DirectionDown -> {
                                                // Changing category resets the movie index to 0, so
                                                // it stays valid in the new row even when that row
                                                // is shorter.
                                                if (selectedCategory <
                                                                uiState.categories.size - 1
                                                ) {
                                                    selectedCategory += 1
                                                    selectedMovie = 0
                                                }
                                                true
                                            }
                                            Key.DirectionUp -> {
                                                if (selectedCategory > 0) {
                                                    selectedCategory -= 1
                                                    selectedMovie = 0
                                                }
                                                true
                                            }
                                            Key.DirectionRight -> {
                                                val category =
                                                        uiState.categories.getOrNull(
                                                                selectedCategory
                                                        )
                                                // The null check and the last-index bound stop the
                                                // selection at the row's final movie.
                                                if (category != null &&
                                                                selectedMovie <
                                                                        category.contenido.size - 1
                                                ) {
                                                    selectedMovie += 1
                                                    // Prefetch threshold: in a row of 20 movies,
                                                    // reaching index 15 requests more, and each further
                                                    // step right repeats the request; a row of 5 or
                                                    // fewer movies requests more on every step right.
                                                    if (selectedMovie >=
                                                                    category.contenido.size - 5
                                                    ) {
                                                        // Reads viewModel.currentApiPath instead of the
                                                        // apiPath parameter; while it is null, no further
                                                        // page is requested.
                                                        viewModel.currentApiPath?.let { path ->
                                                            viewModel.loadMovies(
                                                                    apiPath = path,
                                                                    forceReload = false,
                                                                    loadMore = true
                                                            )
                                                        }
                                                    }
                                                }
                                                true
                                            }
                                            Key.DirectionLeft -> {
                                                if (selectedMovie > 0) {
                                                    selectedMovie -= 1
                                                }
                                                true
                                            }
                                            // Opens the movie resolved in currentMovie, so nothing
                                            // happens when the indexes point past the data.
                                            Key.Enter, Key.DirectionCenter -> {
                                                currentMovie?.let { onMovieClick(it) }
                                                true
                                            }
                                            Key.Back, Key.Escape -> {
                                                // Back and Escape reset the stored position to
                                                // 0,0,0, the same as the toolbar button, before
                                                // leaving, so the next visit starts from the top.
                                                viewModel.updatePagination(0, 0, 0)
                                                onBack()
                                                true
                                            }
                                            else -> false
                                        }
                                    } else {
                                        false
                                    }
                                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            // TopAppBar directamente en el Column
            TopAppBar(
                    title = {
                        Text(
                                text = sectionName,
                                color = Color.White,
                                fontSize = if (isTV) 18.sp else 14.sp,
                                fontWeight = FontWeight.Bold
                        )
                    },
                    modifier = Modifier.height(if (isTV) 50.dp else 40.dp),
                    navigationIcon = {
                        Button(
                                onClick = {
                                    // Volver a la posición 0
                                    viewModel.updatePagination(0, 0, 0)
                                    onBack()
                                },
                                modifier = Modifier.height(if (isTV) 44.dp else 32.dp)
                        ) {
                            // TV shows the full label, and smaller screens show only the arrow.
                            Text(
                                    text = if (isTV) "← Volver" else "←",
                                    fontSize = if (isTV) 13.sp else 10.sp
                            )
                        }
                    },
                    actions = {
                        Image(
                                painter = painterResource(R.drawable.logo),
                                contentDescription = "Logo",
                                modifier =
                                        Modifier.height(if (isTV) 35.dp else 28.dp)
                                                .width(if (isTV) 110.dp else 90.dp)
                                                .padding(end = if (isTV) 12.dp else 8.dp),
                                contentScale = ContentScale.Fit
                        )
                    },
                    colors =
                            TopAppBarDefaults.topAppBarColors(
                                    containerColor = Color(0xFF6A1B9A).copy(alpha = 0.85f)
                            )
            )

            // Contenido con estados
            when {
                // Order matters: loading hides an error, an error hides content, and when none of
                // the branches matches, for example with no categories, the area below the bar
                // stays empty.
                uiState.isLoading -> {
                    Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(
                                    modifier = Modifier.size(if (isTV) 40.dp else 32.dp),
                                    color = Color(0xFF9C27B0),
                                    strokeWidth = if (isTV) 4.dp else 3.dp
                            )
                            Spacer(modifier = Modifier.height(if (isTV) 16.dp else 12.dp))
                            Text(
                                    text = "Cargando películas...",
                                    color = Color.White,
                                    fontSize = if (isTV) 16.sp else 13.sp
                            )
                        }
                    }
                }
                uiState.error != null -> {
                    Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                    text = "Error al cargar películas",
                                    color = Color.White,
                                    fontSize = if (isTV) 18.sp else 14.sp,
                                    fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(if (isTV) 8.dp else 6.dp))
                            Text(
                                    text = uiState.error ?: "Error desconocido",
                                    color = Color(0xFFAAAAAA),
                                    fontSize = if (isTV) 14.sp else 11.sp
                            )
                            Spacer(modifier = Modifier.height(if (isTV) 16.dp else 12.dp))
                            // Retry clears currentApiPath, which right-key paging reads, then
                            // forces a reload of this screen's apiPath as a first page.
                            Button(
                                    onClick = {
                                        // Forzar recarga con forceReload = true
                                        viewModel.currentApiPath = null
                                        viewModel.loadMovies(
                                                apiPath,
                                                forceReload = true,
                                                loadMore = false
                                        )
                                    },
                                    modifier = Modifier.height(if (isTV) 48.dp else 36.dp),
                                    colors =
                                            ButtonDefaults.buttonColors(
                                                    containerColor = Color(0xFF6A1B9A)
                                            )
                            ) { Text(text = "Reintentar", fontSize = if (isTV) 14.sp else 11.sp) }
                        }
                    }
                }
                // The LazyColumn gets categoryListState, so the restore jump, the auto-scroll and
                // the saved first visible index all refer to this list.
                uiState.categories.isNotEmpty() -> {
                    LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = categoryListState,
                            contentPadding =
                                    PaddingValues(
                                            vertical = if (isTV) 16.dp else 12.dp
                                    ),
                            content = {
                                buildMovieList(
                                    uiState = uiState,
                                    isTV = isTV,
                                    selectedMovie = selectedMovie,
                                    selectedCategory = selectedCategory,
                                    viewModel = viewModel,
                                    categoryListState = categoryListState,
                                    onMovieClick = onMovieClick
                                )
                            }
                    )
                }
            }
        }
    }
}

// Extension function para crear la lista de películas
private fun androidx.compose.foundation.lazy.LazyListScope.buildMovieList(
        uiState: com.zalvatro.btv11.viewmodel.MoviesUiState,
        isTV: Boolean,
        selectedMovie: Int,
        selectedCategory: Int,
        viewModel: MoviesViewModel,
        categoryListState: androidx.compose.foundation.lazy.LazyListState,
        onMovieClick: (Movie) -> Unit
) {
    // The list is read once, so the item count and the contentType lambda both index the same
    // snapshot of categories.
    val categories = uiState.categories
    // Rows whose categories share a nombre share a contentType, which lets Compose reuse their
    // compositions for each other; each row gets its own index as categoryIndex, along with the
    // shared selection, view model and list state.
    items(count = categories.size, contentType = { index: Int ->
        categories[index].nombre
    }) { categoryIndex: Int ->
        MovieItem(
            uiState = uiState,
            isTV = isTV,
            selectedMovie = selectedMovie,
            selectedCategory = selectedCategory,
            categoryIndex = categoryIndex,
            viewModel = viewModel,
            categoryListState = categoryListState,
            onMovieClick = { onMovieClick(it) } // Pasar directamente el Movie
        )
    }
}
