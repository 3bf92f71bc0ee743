/*
 * Lays out the on-screen keyboard panel and turns its key presses into edits of the shared query
 * state. The composable passes the highlighted row and column to OnScreenKeyboard along with four
 * callbacks. Each callback goes through an on*Click wrapper to a helper that builds a new string
 * and writes it with setQuery. The search key changes nothing unless the query has non-blank text
 * and the view model already holds results. In that case it moves focus to the results list at
 * index 0.
 */
package unnamed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvatro.btv11.viewmodel.SearchUiState

@Composable
fun AnimatedVisibilityScope.SearchKeyboardPanelContent(
    rows: List<List<Char>>,
    compact: Boolean,
    uiState: State<SearchUiState>,
    keyboardRow: MutableIntState,
    keyboardColumn: MutableIntState,
    query: MutableState<String>,
    searchMode: MutableState<SearchMode>,
    resultIndex: MutableIntState
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The highlighted key comes from the current row and column; the four lambdas route
        // character, backspace, space and search presses to query edits.
        OnScreenKeyboard(
            rows,
            getKeyboardRow(keyboardRow),
            getKeyboardColumn(keyboardColumn),
            compact,
            { c -> onCharClick(query, c) },
            { onBackspaceClick(query) },
            { onSpaceClick(query) },
            { onSearchClick(query, uiState, searchMode, resultIndex) }
        )
        // Keeps a gap below the keyboard: 16 dp when compact, 24 dp otherwise.
        Spacer(Modifier.height(if (compact) 16.dp else 24.dp))
    }
}

fun onCharClick(query: MutableState<String>, c: Char) {
    appendChar(query, c)
}

fun onSpaceClick(query: MutableState<String>) {
    appendSpace(query)
}

fun onBackspaceClick(query: MutableState<String>) {
    deleteLastChar(query)
}

fun onSearchClick(
    query: MutableState<String>,
    uiState: State<SearchUiState>,
    searchMode: MutableState<SearchMode>,
    resultIndex: MutableIntState
) {
    submitSearch(query, uiState, searchMode, resultIndex)
}

/**
 * Example: query "ab" plus c = 'c' gives "abc". There is no length limit or filtering here.
 */
fun appendChar(query: MutableState<String>, c: Char) {
    setQuery(query, getQuery(query) + c)
}

/**
 * The guard skips the setQuery call on an empty query. For "ab", dropLast(1) leaves "a".
 */
fun deleteLastChar(query: MutableState<String>) {
    if (getQuery(query).isNotEmpty()) {
        setQuery(query, getQuery(query).dropLast(1))
    }
}

/**
 * Spaces are never trimmed or merged, so two presses on "ab" give "ab" followed by two spaces.
 */
fun appendSpace(query: MutableState<String>) {
    setQuery(query, getQuery(query) + " ")
}

fun submitSearch(
    query: MutableState<String>,
    uiState: State<SearchUiState>,
    searchMode: MutableState<SearchMode>,
    resultIndex: MutableIntState
) {
    // A query of only spaces fails isNotBlank and leaves the mode alone. Results are read from
    // uiState rather than derived from this query, so any results the view model still holds
    // satisfy the check.
    if (getQuery(query).isNotBlank() && uiState.value.results.isNotEmpty()) {
        setSearchMode(searchMode, SearchMode.RESULTS)
        setResultIndex(resultIndex, 0)
    }
}
