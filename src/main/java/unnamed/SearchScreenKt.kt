/*
 * Builds a D-pad driven search screen in Jetpack Compose, with one key handler that switches on a
 * mode among KEYBOARD, HISTORY and RESULTS. Letters picked on the on-screen keyboard grow a local
 * query, and a debounced effect sends it to SearchViewModel. The view model's collected uiState
 * then decides what fills the space below: a spinner, an error, a no-results message, the result
 * list or the recent-history list. Selection state lives in remembered state objects: keyboard row
 * and column, result and history indexes, mode and keyboard visibility. These objects are also
 * handed to helper composables, so they and the key handler read and write the same values. The
 * result index is kept in step both ways with the view model's selectedResultIndex, and the
 * remaining composables draw the query box, the cards and the key grid.
 */
package unnamed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.models.SearchResult
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.viewmodel.SearchViewModel
import kotlinx.coroutines.launch

// Search screen with an on-screen keyboard driven by D-pad navigation
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onMovieSelected: (Movie) -> Unit,
    onSeriesSelected: (Series) -> Unit,
    viewModel: SearchViewModel = viewModel()
) {
    // Opening a result saves it to the history first, then hands on its movie or series.
    val onMovieClick = SearchResultHandler(viewModel, onMovieSelected, onSeriesSelected, 0)
    // Both handlers take a SearchResult, and every call site picks one by the result's type
    // string, so types other than "movie" and "series" never reach either handler.
    val onSeriesClick = SearchResultHandler(viewModel, onMovieSelected, onSeriesSelected, 1)
    // Collection follows the lifecycle, so updates stop arriving while the screen is below
    // STARTED. The holder itself, not only its value, is passed to SearchTopBarContent and
    // SearchKeyboardPanelContent, which lets them read the current uiState themselves.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    // Delegated read: each access below sees the latest collected uiState, and a change recomposes
    // the readers.
    val uiState by uiStateHolder
    val configuration = LocalConfiguration.current
    // Any screen under 1280 dp wide or under 720 dp high counts as low resolution, for example 960
    // x 540 dp. Every size in this code then takes its smaller value.
    val isLowResolution = configuration.screenWidthDp < 1280 || configuration.screenHeightDp < 720
    
    // Seeded from the view model's query only on first composition. Later outside changes arrive
    // through the effect keyed on uiState.query. Keystrokes write here first and reach the view
    // model only after the debounce.
    val queryState = remember { mutableStateOf(uiState.query) }
    var query by queryState
    // Local copy of the highlighted result. In RESULTS mode each move is mirrored into the view
    // model, and the view model's value flows back through the effect keyed on
    // uiState.selectedResultIndex.
    val selectedResultIndexState = remember { mutableIntStateOf(uiState.selectedResultIndex) }
    var selectedResultIndex by selectedResultIndexState
    // History selection exists only here. It starts at 0 and is reset to 0 each time Down enters
    // HISTORY mode.
    val selectedHistoryIndexState = remember { mutableIntStateOf(0) }
    var selectedHistoryIndex by selectedHistoryIndexState
    // The mode chooses which branch of the key handler runs and which list may show a highlight.
    // It starts on the keyboard and returns there from either list by Back, or by Up at the first
    // entry.
    val currentModeState = remember { mutableStateOf(SearchMode.KEYBOARD) }
    var currentMode by currentModeState
    // When false, the keyboard is hidden. The top bar's keyboard toggle brings it back.
    val isSearchActiveState = remember { mutableStateOf(true) }
    var isSearchActive by isSearchActiveState
    
    // Rows 0 to 2 are letter rows. The value keyboardLayout.size (3) means the control row of
    // Backspace, Space and Search, so the valid range is 0..3.
    val selectedRowState = remember { mutableIntStateOf(0) }
    var selectedRow by selectedRowState
    // Column within the current row: 0..9, 0..8 or 0..6 on the letter rows and 0..2 on the control
    // row. The key handler clamps it whenever the row changes.
    val selectedColState = remember { mutableIntStateOf(0) }
    var selectedCol by selectedColState
    
    // Attached to the focusable root Column, so focus can be placed where its onKeyEvent handler
    // receives D-pad presses.
    val focusRequester = remember { FocusRequester() }
    // Scroll state of the results list, shared with the scroll work launched when
    // selectedResultIndex changes.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // Scroll state of the history list, shared with the scroll work launched when
    // selectedHistoryIndex changes.
    val historyListState = androidx.compose.foundation.lazy.rememberLazyListState()
    // Jobs launched into this scope are not cancelled when the effect that launched them restarts;
    // they end only when the screen leaves composition.
    val scope = rememberCoroutineScope()
    
    // Three letter rows of 10, 9 and 7 keys. The list's size, 3, doubles as the control row's
    // index, so every check against keyboardLayout.size moves with any added or removed row.
    val keyboardLayout = listOf(
        listOf('Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P'),
        listOf('A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L'),
        listOf('Z', 'X', 'C', 'V', 'B', 'N', 'M')
    )
    
    // Requests focus once, on first composition, so D-pad presses reach the key handler without
    // the user first selecting the screen.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    
    // Pulls the view model's selected index into the local one whenever it changes there, for
    // example after the RESULTS handler writes it back.
    LaunchedEffect(uiState.selectedResultIndex) {
        selectedResultIndex = uiState.selectedResultIndex
    }
    
    // Copies a change of the view model's query into the local field. The inequality check leaves
    // the local query untouched when both already match.
    LaunchedEffect(uiState.query) {
        if (uiState.query != query) query = uiState.query
    }
    
    // Runs on every change of the highlighted result but scrolls only in RESULTS mode with results
    // present. The work waits 50 ms, then receives the state object rather than the number read
    // here.
    LaunchedEffect(selectedResultIndex) {
        if (uiState.results.isNotEmpty() && currentMode == SearchMode.RESULTS) {
            scope.launch {
                kotlinx.coroutines.delay(50)
                ScrollToResultIndexCoroutine(listState, selectedResultIndexState)
            }
        }
    }
    
    // Same pattern for the history list in HISTORY mode: a 50 ms pause, then the history list
    // state and the state object are handed over.
    LaunchedEffect(selectedHistoryIndex) {
        if (uiState.resultsHistory.isNotEmpty() && currentMode == SearchMode.HISTORY) {
            scope.launch {
                kotlinx.coroutines.delay(50)
                ScrollToHistoryIndexCoroutine(historyListState, selectedHistoryIndexState)
            }
        }
    }
    
    // Debounced search. Each change of query restarts this effect and cancels the pending delay,
    // so the view model searches only once the query has stayed unchanged for 800 ms. For example,
    // typing "MA" then "MAT" within 800 ms searches only "MAT". A blank query skips the wait and
    // calls clearSearch at once.
    LaunchedEffect(query) {
        if (query.isBlank()) {
            viewModel.clearSearch()
            return@LaunchedEffect
        }
        kotlinx.coroutines.delay(800)
        // Checked again after the wait. The highlight is reset to the first result of the new
        // search.
        if (query.isNotBlank()) {
            viewModel.search(query)
            selectedResultIndex = 0
        }
    }

    // Root of the screen: it takes focus, and its onKeyEvent handles every D-pad press. Only
    // KeyDown is acted on, so one press does not act again on key up. Each branch returns true
    // when it consumes the key and false otherwise, so unhandled keys pass on.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A1A))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                
                // The active mode gives each key its meaning. Handled keys are consumed even when
                // a move is blocked at an edge, such as Up on the top letter row.
                when (currentMode) {
                    // In KEYBOARD mode the four directions, Enter/Center and Back/Escape are
                    // handled; any other key returns false.
                    SearchMode.KEYBOARD -> {
                        when (event.key) {
                            // Up moves to the previous row and clamps the column to that row's
                            // last key. From the control row on Search (column 2), Up lands on row
                            // 2, column 2. On row 0 nothing changes.
                            Key.DirectionUp -> {
                                if (selectedRow > 0) {
                                    selectedRow--
                                    selectedCol = selectedCol.coerceIn(0, keyboardLayout[selectedRow].size - 1)
                                }
                                true
                            }
                            Key.DirectionDown -> {
                                // Rows 0 to 2 step down towards the control row. Only from the
                                // control row itself can Down leave the keyboard.
                                if (selectedRow < keyboardLayout.size) {
                                    // Example: from P (row 0, column 9), Down lands on L (row 1,
                                    // column 8), then M (row 2, column 6), then Search (row 3,
                                    // column 2), because each step clamps the column.
                                    selectedRow++
                                    if (selectedRow == keyboardLayout.size) {
                                        // The control row has three buttons, so the column is
                                        // clamped to 0..2.
                                        selectedCol = selectedCol.coerceIn(0, 2)
                                    } else {
                                        selectedCol = selectedCol.coerceIn(0, keyboardLayout[selectedRow].size - 1)
                                    }
                                } else if (uiState.results.isNotEmpty()) {
                                    // From the control row, results take precedence over history:
                                    // with results present, Down enters RESULTS at the first item.
                                    currentMode = SearchMode.RESULTS
                                    selectedResultIndex = 0
                                } else if (uiState.resultsHistory.isNotEmpty() && uiState.query.isEmpty()) {
                                    // The history is shown only while there is no query: "no
                                    // results" stands in its place.
                                    currentMode = SearchMode.HISTORY
                                    selectedHistoryIndex = 0
                                }
                                true
                            }
                            Key.DirectionLeft -> {
                                // No wrap-around: Left stops at column 0.
                                if (selectedCol > 0) selectedCol--
                                true
                            }
                            Key.DirectionRight -> {
                                // The last column of the current row: 9, 8 or 6 on letter rows and
                                // 2 on the control row. For example, Right on row 1 stops at
                                // column 8.
                                val maxCol = if (selectedRow < keyboardLayout.size) keyboardLayout[selectedRow].size - 1 else 2
                                if (selectedCol < maxCol) selectedCol++
                                true
                            }
                            // Confirm types the selected letter or runs the selected control
                            // button. Any change to query here restarts the 800 ms debounce.
                            Key.Enter, Key.DirectionCenter -> {
                                if (selectedRow < keyboardLayout.size) {
                                    // The column index is in range here because every row change
                                    // clamped it.
                                    query += keyboardLayout[selectedRow][selectedCol]
                                } else {
                                    when (selectedCol) {
                                        // Column 0 is Backspace and removes the last character. On
                                        // an empty query it does nothing.
                                        0 -> if (query.isNotEmpty()) query = query.dropLast(1)
                                        // Column 1 appends a space. A query of only spaces is
                                        // blank, so the debounce effect calls clearSearch instead
                                        // of searching.
                                        1 -> query += " "
                                        // Column 2 only opens existing results, and only with a
                                        // non-blank query. It starts no search itself; searching
                                        // runs from the debounce effect.
                                        2 -> if (query.isNotBlank() && uiState.results.isNotEmpty()) {
                                            currentMode = SearchMode.RESULTS
                                            selectedResultIndex = 0
                                        }
                                    }
                                }
                                true
                            }
                            Key.Back, Key.Escape -> {
                                // Back clears a non-empty query first and leaves the screen only
                                // when the query is already empty, so leaving from a typed query
                                // takes two presses. Clearing also restarts the debounce effect,
                                // which sees a blank query and calls clearSearch again.
                                if (query.isNotEmpty()) {
                                    query = ""
                                    viewModel.clearSearch()
                                } else {
                                    onBack()
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    // HISTORY mode moves through at most ten entries. Left, Right and other keys
                    // return false.
                    SearchMode.HISTORY -> {
                        when (event.key) {
                            Key.DirectionDown -> {
                                // Bounded by the first 10 entries, the same slice the history list
                                // draws. With 15 entries the index stops at 9; with 4 it stops at
                                // 3.
                                if (selectedHistoryIndex < uiState.resultsHistory.take(10).size - 1) selectedHistoryIndex++
                                true
                            }
                            Key.DirectionUp -> {
                                if (selectedHistoryIndex > 0) {
                                    selectedHistoryIndex--
                                } else {
                                    // At the first entry, Up returns to the keyboard instead of
                                    // moving further.
                                    currentMode = SearchMode.KEYBOARD
                                    // The keyboard shows again if the top bar had hidden it.
                                    isSearchActive = true
                                    // Lands on the Search control (row 3, column 2), the bottom
                                    // row of the keyboard.
                                    selectedRow = keyboardLayout.size
                                    selectedCol = 2
                                }
                                true
                            }
                            Key.Enter, Key.DirectionCenter -> {
                                // The index is below 10, so it addresses the full history list
                                // directly. getOrNull turns an index past the end into no action.
                                // Entries with other types are ignored, but the key is still
                                // consumed.
                                uiState.resultsHistory.getOrNull(selectedHistoryIndex)?.let { result ->
                                    when (result.type) {
                                        "movie" -> onMovieClick(result)
                                        "series" -> onSeriesClick(result)
                                    }
                                }
                                true
                            }
                            Key.Back, Key.Escape -> {
                                // Back from history lands on the same Search control as Up at the
                                // top entry, with the keyboard shown again.
                                currentMode = SearchMode.KEYBOARD
                                isSearchActive = true
                                selectedRow = keyboardLayout.size
                                selectedCol = 2
                                true
                            }
                            else -> false
                        }
                    }
                    // RESULTS mode handles Up, Down, Enter/Center and Back/Escape; Left, Right and
                    // others return false.
                    SearchMode.RESULTS -> {
                        when (event.key) {
                            Key.DirectionDown -> {
                                // Down stops at the last result. Each move is written into the
                                // view model's uiState with copy, so the view model holds the same
                                // index the screen shows.
                                if (selectedResultIndex < uiState.results.size - 1) {
                                    selectedResultIndex++
                                    viewModel._uiState.value = viewModel._uiState.value.copy(selectedResultIndex = selectedResultIndex)
                                }
                                true
                            }
                            Key.DirectionUp -> {
                                // Moving up mirrors into the view model the same way. From the
                                // first result, Up goes back to the keyboard.
                                if (selectedResultIndex > 0) {
                                    selectedResultIndex--
                                    viewModel._uiState.value = viewModel._uiState.value.copy(selectedResultIndex = selectedResultIndex)
                                } else {
                                    // Returns to the Search control with the keyboard visible,
                                    // exactly as Back does.
                                    currentMode = SearchMode.KEYBOARD
                                    // The keyboard shows again if the top bar had hidden it.
                                    isSearchActive = true
                                    selectedRow = keyboardLayout.size
                                    selectedCol = 2
                                }
                                true
                            }
                            Key.Enter, Key.DirectionCenter -> {
                                // getOrNull keeps the key consumed but inert when the index is
                                // past the end of the current results.
                                uiState.results.getOrNull(selectedResultIndex)?.let { result ->
                                    when (result.type) {
                                        "movie" -> onMovieClick(result)
                                        "series" -> onSeriesClick(result)
                                    }
                                }
                                true
                            }
                            Key.Back, Key.Escape -> {
                                // Back leaves the list but keeps the query and results, so Down
                                // from the control row returns to them at the first item.
                                currentMode = SearchMode.KEYBOARD
                                isSearchActive = true
                                selectedRow = keyboardLayout.size
                                selectedCol = 2
                                true
                            }
                            else -> false
                        }
                    }
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Holds the title, a back button that calls onBack directly, and the actions. The actions
        // receive the state holders for keyboard visibility, mode and both indexes, so
        // SearchTopBarContent works on the same values the key handler uses.
        TopAppBar(
            title = {
                Text(
                    text = "Buscar",
                    color = Color.White,
                    fontSize = if (isLowResolution) 14.sp else 18.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    SearchBackArrowIcon(isLowResolution)
                }
            },
            actions = {
                if (isSearchActive) {
                    // The "Buscar" shortcut appears only while the keyboard is active and results
                    // exist.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(end = 12.dp)
                    ) {
                        if (uiState.results.isNotEmpty()) {
                            Button(
                                onClick = {
                                    if (uiState.results.isNotEmpty()) {
                                        // Same effect as Down from the control row: RESULTS mode
                                        // at the first item. The inner check tests for results
                                        // again when the click happens.
                                        currentMode = SearchMode.RESULTS
                                        selectedResultIndex = 0
                                    }
                                },
                                modifier = Modifier.height(if (isLowResolution) 32.dp else 40.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFFF6B35),
                                    contentColor = Color.White
                                ),
                                shape = RoundedCornerShape(if (isLowResolution) 6.dp else 8.dp),
                                contentPadding = PaddingValues(
                                    horizontal = if (isLowResolution) 10.dp else 16.dp,
                                    vertical = 6.dp
                                )
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(if (isLowResolution) 3.dp else 5.dp)
                                ) {
                                    Text(
                                        text = "Buscar",
                                        fontSize = if (isLowResolution) 11.sp else 13.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    Icon(
                                        imageVector = Icons.Default.Search,
                                        contentDescription = "Buscar",
                                        modifier = Modifier.size(if (isLowResolution) 14.dp else 16.dp)
                                    )
                                }
                            }
                        }
                    }
                }
                SearchTopBarContent(uiStateHolder, isLowResolution, isSearchActiveState, currentModeState, selectedResultIndexState, selectedHistoryIndexState)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF6A1B9A).copy(alpha = 0.85f)),
            modifier = Modifier.height(if (isLowResolution) 40.dp else 50.dp)
        )

        Spacer(Modifier.height(if (isLowResolution) 12.dp else 20.dp))

        // Search Query Display
        SearchQueryDisplay(query = query, isActive = currentMode == SearchMode.KEYBOARD && isSearchActive, isLowResolution = isLowResolution)

        Spacer(Modifier.height(if (isLowResolution) 12.dp else 16.dp))

        // Animated Keyboard vertical expansion
        AnimatedVisibility(
            visible = isSearchActive && currentMode == SearchMode.KEYBOARD,
            enter = fadeIn(animationSpec = tween(300)) + expandVertically(animationSpec = tween(300)),
            exit = fadeOut(animationSpec = tween(300)) + shrinkVertically(animationSpec = tween(300))
        ) {
            // Receives the holders for row, column, query, mode and result index, so it shares
            // them with the key handler. The panel shows only while the keyboard is active in
            // KEYBOARD mode, fading and resizing vertically over 300 ms.
            SearchKeyboardPanelContent(keyboardLayout, isLowResolution, uiStateHolder, selectedRowState, selectedColState, queryState, currentModeState, selectedResultIndexState)
        }

        // Show loading state
        if (uiState.isLoading) {
            // The content area is one chain of checks: loading before error, error before no
            // results, then results, then history. Exactly one view shows at a time. The checks
            // use the view model's query, not the local one, so during the 800 ms debounce the
            // area still reflects the previous search.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(if (isLowResolution) 32.dp else 40.dp),
                        color = Color(0xFF9C27B0),
                        strokeWidth = if (isLowResolution) 3.dp else 4.dp
                    )
                    Spacer(Modifier.height(if (isLowResolution) 12.dp else 16.dp))
                    Text(
                        text = "Buscando...",
                        color = Color.White,
                        fontSize = if (isLowResolution) 13.sp else 16.sp
                    )
                }
            }
        }
        // Show error state
        else if (uiState.error != null) {
            // Shown when nothing is loading and the view model reports an error. The detail text
            // comes from that error.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Error en la búsqueda",
                        color = Color.White,
                        fontSize = if (isLowResolution) 14.sp else 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(if (isLowResolution) 6.dp else 8.dp))
                    Text(
                        text = uiState.error ?: "Error desconocido",
                        color = Color(0xFFAAAAAA),
                        fontSize = if (isLowResolution) 11.sp else 14.sp,
                        modifier = Modifier.padding(horizontal = if (isLowResolution) 30.dp else 40.dp),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                }
            }
        }
        // Show no results state
        else if (uiState.results.isEmpty() && uiState.query.isNotEmpty()) {
            // "No results" means a non-empty view-model query with an empty result list. This also
            // hides the history, matching the key handler, which enters HISTORY only when that
            // query is empty.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = if (isLowResolution) 30.dp else 40.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = "Sin resultados",
                        modifier = Modifier.size(if (isLowResolution) 48.dp else 64.dp),
                        tint = Color(0xFF666666)
                    )
                    Spacer(Modifier.height(if (isLowResolution) 12.dp else 16.dp))
                    Text(
                        text = "No se encontraron resultados",
                        color = Color.White,
                        fontSize = if (isLowResolution) 14.sp else 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                    Spacer(Modifier.height(if (isLowResolution) 6.dp else 8.dp))
                    Text(
                        text = "Intenta con otro término de búsqueda",
                        color = Color(0xFF888888),
                        fontSize = if (isLowResolution) 11.sp else 14.sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                }
            }
        }
        // Show search results
        else if (uiState.results.isNotEmpty()) {
            // Header above the list, e.g. 12 resultados para "matrix" for twelve results.
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = "${uiState.results.size} resultados para \"${uiState.query}\"",
                    color = Color.White,
                    fontSize = if (isLowResolution) 12.sp else 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = if (isLowResolution) 16.dp else 24.dp)
                )
                Spacer(Modifier.height(if (isLowResolution) 8.dp else 12.dp))
                
                // Uses listState, the state that the result-scroll work moves.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        horizontal = if (isLowResolution) 16.dp else 24.dp,
                        vertical = if (isLowResolution) 8.dp else 12.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(if (isLowResolution) 8.dp else 12.dp)
                ) {
                    // A click selects that row and opens it but does not switch mode. The
                    // highlight shows only in RESULTS mode, so it stays off after a touch or mouse
                    // click made from another mode.
                    itemsIndexed(uiState.results) { index, result ->
                        SearchResultItem(
                            result = result,
                            isSelected = currentMode == SearchMode.RESULTS && selectedResultIndex == index,
                            isLowResolution = isLowResolution,
                            onClick = {
                                selectedResultIndex = index
                                when (result.type) {
                                    "movie" -> onMovieClick(result)
                                    "series" -> onSeriesClick(result)
                                }
                            }
                        )
                    }
                }
            }
        }
        // Show Recently Viewed if history exists, otherwise empty state
        else {
            // Reached only when results are empty and the view model's query is empty. Stored
            // history shows if any exists; otherwise a welcome message appears.
            if (uiState.resultsHistory.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = if (isLowResolution) 16.dp else 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Vistos recientemente",
                            color = Color.White,
                            fontSize = if (isLowResolution) 13.sp else 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Clears the repository and then reloads the history, in that order, so
                        // the reloaded uiState no longer contains the entries.
                        TextButton(
                            onClick = { 
                                // Delete all history
                                viewModel.searchHistoryRepository.clearSearchHistory()
                                viewModel.loadSearchHistory()
                            }
                        ) {
                            Text("Limpiar todo", color = Color(0xFF9C27B0), fontSize = if (isLowResolution) 11.sp else 12.sp)
                        }
                    }
                    Spacer(Modifier.height(if (isLowResolution) 12.dp else 16.dp))
                    
                    // Uses historyListState, the state that the history-scroll work moves.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = historyListState,
                        verticalArrangement = Arrangement.spacedBy(if (isLowResolution) 8.dp else 10.dp)
                    ) {
                        // Only the first 10 entries are drawn, matching the Down bound in HISTORY
                        // mode. Deleting one entry removes it from the repository and then
                        // reloads, so the list redraws without it.
                        itemsIndexed(uiState.resultsHistory.take(10)) { index, historyResult ->
                            SearchHistoryResultItem(
                                result = historyResult,
                                isSelected = currentMode == SearchMode.HISTORY && selectedHistoryIndex == index,
                                isLowResolution = isLowResolution,
                                onClick = {
                                    when (historyResult.type) {
                                        "movie" -> onMovieClick(historyResult)
                                        "series" -> onSeriesClick(historyResult)
                                    }
                                },
                                onDelete = {
                                    // Delete individual item from history
                                    viewModel.searchHistoryRepository.removeSearchResult(historyResult)
                                    viewModel.loadSearchHistory()
                                }
                            )
                        }
                    }
                }
            } else {
                // Empty state
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Welcome view for when there is neither a query nor any history.
                    Column(
                        modifier = Modifier.padding(horizontal = if (isLowResolution) 30.dp else 40.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = "Buscar",
                            modifier = Modifier.size(if (isLowResolution) 56.dp else 72.dp),
                            tint = Color(0xFF9C27B0)
                        )
                        Spacer(Modifier.height(if (isLowResolution) 16.dp else 20.dp))
                        Text(
                            text = "¿Qué quieres ver hoy?",
                            color = Color.White,
                            fontSize = if (isLowResolution) 16.sp else 22.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                        )
                        Spacer(Modifier.height(if (isLowResolution) 6.dp else 8.dp))
                        Text(
                            text = "Usa el teclado para buscar películas y series",
                            color = Color(0xFF888888),
                            fontSize = if (isLowResolution) 11.sp else 14.sp,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * Read-only query box that shows the text it is given and never edits it. Active styling marks
 * keyboard focus: a purple icon and a thicker purple border. The screen passes isActive only in
 * KEYBOARD mode with the keyboard shown.
 */
@Composable
fun SearchQueryDisplay(query: String, isActive: Boolean, isLowResolution: Boolean) {
    // Background and border use the same corner radius, so the outline follows the filled shape.
    // The padding after them insets the content inside the outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (isLowResolution) 16.dp else 24.dp)
            .height(if (isLowResolution) 45.dp else 56.dp)
            .background(Color(0xFF2A2A2A), RoundedCornerShape(if (isLowResolution) 8.dp else 10.dp))
            .border(if (isActive) (if (isLowResolution) 2.dp else 3.dp) else (if (isLowResolution) 1.dp else 1.5.dp), if (isActive) Color(0xFF9C27B0) else Color(0xFF444444), RoundedCornerShape(if (isLowResolution) 8.dp else 10.dp))
            .padding(horizontal = if (isLowResolution) 14.dp else 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Buscar",
            modifier = Modifier.size(if (isLowResolution) 20.dp else 24.dp),
            tint = if (isActive) Color(0xFF9C27B0) else Color(0xFF666666)
        )
        Spacer(Modifier.width(if (isLowResolution) 10.dp else 14.dp))
        // Shows a grey placeholder when the query is empty. weight(1f) gives the text the
        // remaining width, so a long query ends in an ellipsis on one line.
        Text(
            text = if (query.isEmpty()) "Escribe para buscar..." else query,
            color = if (query.isEmpty()) Color(0xFF666666) else Color.White,
            fontSize = if (isLowResolution) 14.sp else 16.sp,
            fontWeight = if (query.isEmpty()) FontWeight.Normal else FontWeight.Medium,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
        )
        // A block glyph stands in for a cursor after the text. It is drawn only while the box is
        // active and the query is not empty.
        if (isActive && query.isNotEmpty()) {
            Text(
                text = "▊",
                color = Color(0xFF9C27B0),
                fontSize = if (isLowResolution) 16.sp else 18.sp
            )
        }
    }
}

/**
 * Card for one search result. Selection changes its fill and adds a border, and a click anywhere
 * on it runs onClick.
 */
@Composable
fun SearchResultItem(result: SearchResult, isSelected: Boolean, isLowResolution: Boolean, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (isLowResolution) 110.dp else 140.dp)
            .clickable { onClick() },
        shape = RoundedCornerShape(if (isLowResolution) 8.dp else 10.dp),
        colors = CardDefaults.cardColors(containerColor = if (isSelected) Color(0xFF6A1B9A).copy(alpha = 0.8f) else Color.White.copy(alpha = 0.1f)),
        border = if (isSelected) BorderStroke(if (isLowResolution) 1.5.dp else 2.dp, Color(0xFFAB47BC)) else null
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(if (isLowResolution) 10.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Coil loads result.poster asynchronously and crops it to fill the fixed poster box.
            AsyncImage(
                model = result.poster,
                contentDescription = result.title,
                modifier = Modifier.width(if (isLowResolution) 60.dp else 75.dp).height(if (isLowResolution) 90.dp else 115.dp).border(if (isLowResolution) 1.dp else 1.5.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(if (isLowResolution) 6.dp else 8.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(if (isLowResolution) 12.dp else 16.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                Text(
                    text = result.title,
                    color = Color.White,
                    fontSize = if (isLowResolution) 14.sp else 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(if (isLowResolution) 4.dp else 6.dp))
                // releaseYear is shown through toString, so it appears as a bare number.
                Text(text = result.releaseYear.toString(), color = Color(0xFFAB47BC), fontSize = if (isLowResolution) 12.sp else 14.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(if (isLowResolution) 6.dp else 8.dp))
                // Badge colour by type: green for movie, blue for series, purple for anything
                // else.
                Box(
                    modifier = Modifier.background(
                        when(result.type) {
                            "movie" -> Color(0xFF4CAF50)
                            "series" -> Color(0xFF2196F3)
                            else -> Color(0xFF9C27B0)
                        }, RoundedCornerShape(if (isLowResolution) 4.dp else 5.dp)
                    ).padding(horizontal = if (isLowResolution) 8.dp else 10.dp, vertical = if (isLowResolution) 3.dp else 4.dp)
                ) {
                    // Movie and series get fixed labels. Any other type falls back to
                    // contentTypeDescription, uppercased.
                    Text(text = when(result.type) { "movie" -> "🎬 PELÍCULA"; "series" -> "📺 SERIE"; else -> result.contentTypeDescription.uppercase() }, color = Color.White, fontSize = if (isLowResolution) 9.sp else 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * History entry card, smaller than SearchResultItem, with an emoji-only type badge and its own
 * delete button. A click on the card runs onClick; the delete button runs onDelete.
 */
@Composable
fun SearchHistoryResultItem(
    result: SearchResult, 
    isSelected: Boolean, 
    isLowResolution: Boolean, 
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // The unselected fill here is solid dark grey rather than the translucent white used by
    // SearchResultItem.
    Card(
        modifier = Modifier.fillMaxWidth().height(if (isLowResolution) 100.dp else 120.dp).clickable { onClick() },
        shape = RoundedCornerShape(if (isLowResolution) 8.dp else 10.dp),
        colors = CardDefaults.cardColors(containerColor = if (isSelected) Color(0xFF6A1B9A).copy(alpha = 0.8f) else Color(0xFF2A2A2A)),
        border = if (isSelected) BorderStroke(if (isLowResolution) 1.5.dp else 2.dp, Color(0xFFAB47BC)) else null
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(if (isLowResolution) 10.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Same poster loading and cropping as in SearchResultItem, at a smaller size.
            AsyncImage(
                model = result.poster,
                contentDescription = result.title,
                modifier = Modifier.width(if (isLowResolution) 55.dp else 65.dp).height(if (isLowResolution) 80.dp else 95.dp).border(if (isLowResolution) 1.dp else 1.5.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(if (isLowResolution) 6.dp else 8.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(if (isLowResolution) 12.dp else 14.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = result.title,
                    color = Color.White,
                    fontSize = if (isLowResolution) 13.sp else 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(if (isLowResolution) 4.dp else 6.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = result.releaseYear.toString(),
                        color = Color(0xFF888888),
                        fontSize = if (isLowResolution) 11.sp else 12.sp
                    )
                    Spacer(Modifier.width(if (isLowResolution) 8.dp else 10.dp))
                    Box(
                        modifier = Modifier.background(
                            when(result.type) {
                                "movie" -> Color(0xFF4CAF50)
                                "series" -> Color(0xFF2196F3)
                                else -> Color(0xFF9C27B0)
                            }, RoundedCornerShape(if (isLowResolution) 3.dp else 4.dp)
                        ).padding(horizontal = if (isLowResolution) 6.dp else 8.dp, vertical = if (isLowResolution) 2.dp else 3.dp)
                    ) {
                        // Shows an emoji for movie or series, and a generic film glyph for any
                        // other type.
                        Text(
                            text = when(result.type) { 
                                "movie" -> "🎬"
                                "series" -> "📺"
                                else -> "📽️"
                            }, 
                            color = Color.White, 
                            fontSize = if (isLowResolution) 10.sp else 11.sp
                        )
                    }
                }
            }
            // Delete button (close icon)
            IconButton(
                onClick = onDelete,
                modifier = Modifier.size(if (isLowResolution) 32.dp else 36.dp)
            ) {
                // Icon drawn inside the delete button; its size follows isLowResolution.
                SearchHistoryDeleteIcon(isLowResolution)
            }
        }
    }
}

/**
 * Keyboard without state of its own: it draws the row and column it is given and reports presses
 * through callbacks. The control row is addressed as row keyboardLayout.size with columns 0 to 2.
 * These are the same indexes the screen's key handler uses for Backspace, Space and Search.
 */
@Composable
fun OnScreenKeyboard(keyboardLayout: List<List<Char>>, selectedRow: Int, selectedCol: Int, isLowResolution: Boolean, onKeyPress: (Char) -> Unit, onBackspace: () -> Unit, onSpace: () -> Unit, onSearch: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = if (isLowResolution) 16.dp else 24.dp),
        verticalArrangement = Arrangement.spacedBy(if (isLowResolution) 6.dp else 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // One Row per letter row. The weighted spacers at both ends split the free width evenly,
        // which centres rows of 10, 9 and 7 keys.
        keyboardLayout.forEachIndexed { rowIndex, row ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(if (isLowResolution) 6.dp else 8.dp)) {
                Spacer(Modifier.weight(1f))
                // A key lights up only when both indexes match; for example, row 1 and column 0
                // light "A".
                row.forEachIndexed { colIndex, char ->
                    KeyButton(char.toString(), selectedRow == rowIndex && selectedCol == colIndex, isLowResolution) { onKeyPress(char) }
                }
                Spacer(Modifier.weight(1f))
            }
        }
        // The control buttons are centred the same way, with Space drawn wider than the other two.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(if (isLowResolution) 8.dp else 12.dp)) {
            Spacer(Modifier.weight(1f))
            ControlButton("⌫ Borrar", selectedRow == keyboardLayout.size && selectedCol == 0, isLowResolution, onClick = onBackspace)
            ControlButton("ESPACIO", selectedRow == keyboardLayout.size && selectedCol == 1, isLowResolution, isWide = true, onClick = onSpace)
            ControlButton("✓ Buscar", selectedRow == keyboardLayout.size && selectedCol == 2, isLowResolution, onClick = onSearch)
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(if (isLowResolution) 8.dp else 12.dp))
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("⬆️⬇️⬅️➡️ Navegar", color = Color(0xFF888888), fontSize = if (isLowResolution) 10.sp else 12.sp, modifier = Modifier.padding(horizontal = if (isLowResolution) 8.dp else 12.dp))
            Text("OK Seleccionar", color = Color(0xFF888888), fontSize = if (isLowResolution) 10.sp else 12.sp, modifier = Modifier.padding(horizontal = if (isLowResolution) 8.dp else 12.dp))
            Text("BACK Borrar todo", color = Color(0xFF888888), fontSize = if (isLowResolution) 10.sp else 12.sp, modifier = Modifier.padding(horizontal = if (isLowResolution) 8.dp else 12.dp))
        }
    }
}

/**
 * Square key of 32 or 42 dp. Selection swaps the fill, the border colour and width, and the font
 * weight.
 */
@Composable
fun KeyButton(text: String, isSelected: Boolean, isLowResolution: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(if (isLowResolution) 32.dp else 42.dp).background(if (isSelected) Color(0xFF9C27B0) else Color(0xFF2A2A2A), RoundedCornerShape(if (isLowResolution) 6.dp else 8.dp)).border(if (isSelected) (if (isLowResolution) 2.dp else 3.dp) else (if (isLowResolution) 1.dp else 1.5.dp), if (isSelected) Color(0xFFAB47BC) else Color(0xFF444444), RoundedCornerShape(if (isLowResolution) 6.dp else 8.dp)).clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = Color.White, fontSize = if (isLowResolution) 14.sp else 18.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
    }
}

/**
 * Like KeyButton but rectangular. isWide selects a width of 100 or 130 dp instead of 70 or 90 dp,
 * and the height is 36 or 42 dp.
 */
@Composable
fun ControlButton(text: String, isSelected: Boolean, isLowResolution: Boolean, isWide: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier.width(if (isWide) (if (isLowResolution) 100.dp else 130.dp) else (if (isLowResolution) 70.dp else 90.dp)).height(if (isLowResolution) 36.dp else 42.dp).background(if (isSelected) Color(0xFF9C27B0) else Color(0xFF2A2A2A), RoundedCornerShape(if (isLowResolution) 6.dp else 8.dp)).border(if (isSelected) (if (isLowResolution) 2.dp else 3.dp) else (if (isLowResolution) 1.dp else 1.5.dp), if (isSelected) Color(0xFFAB47BC) else Color(0xFF444444), RoundedCornerShape(if (isLowResolution) 6.dp else 8.dp)).clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = Color.White, fontSize = if (isLowResolution) 11.sp else 13.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
    }
}
