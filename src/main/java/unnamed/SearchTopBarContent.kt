/*
 * Builds the search top bar: a keyboard toggle button followed by the logo. It also holds the
 * click logic that flips searchActive and picks which list takes focus. Opening the keyboard sets
 * mode KEYBOARD. Closing it hands focus to results or history, resetting that list's index to 0.
 */
package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalvatro.btv11.viewmodel.SearchUiState

@Composable
fun RowScope.SearchTopBarContent(
    uiState: State<SearchUiState>,
    compact: Boolean,
    searchActive: MutableState<Boolean>,
    searchMode: MutableState<SearchMode>,
    resultIndex: MutableIntState,
    historyIndex: MutableIntState
) {
    IconButton(
        onClick = { onKeyboardToggleClick(searchActive, searchMode, uiState, resultIndex, historyIndex) }
    ) {
        KeyboardToggleIcon(compact, searchActive)
    }
    // The logo box is 90 by 28 dp when compact and 110 by 35 dp otherwise.
    Image(
        painter = painterResource(AppDrawables.logo),
        contentDescription = "Logo",
        modifier = Modifier
            .height(if (compact) 28.dp else 35.dp)
            .width(if (compact) 90.dp else 110.dp)
            .padding(end = if (compact) 8.dp else 12.dp),
        contentScale = ContentScale.Fit
    )
}

fun onKeyboardToggleClick(
    searchActive: MutableState<Boolean>,
    searchMode: MutableState<SearchMode>,
    uiState: State<SearchUiState>,
    resultIndex: MutableIntState,
    historyIndex: MutableIntState
) {
    toggleKeyboardAndShowMode(searchActive, searchMode, uiState, resultIndex, historyIndex)
}

fun toggleKeyboardAndShowMode(
    searchActive: MutableState<Boolean>,
    searchMode: MutableState<SearchMode>,
    uiState: State<SearchUiState>,
    resultIndex: MutableIntState,
    historyIndex: MutableIntState
) {
    // The flip happens before the check below, so the branch is chosen by the new value; true
    // means the keyboard was just opened.
    setSearchActive(searchActive, !isSearchActive(searchActive))
    if (isSearchActive(searchActive)) {
        setSearchMode(searchMode, SearchMode.KEYBOARD)
    } else {
        // On closing, focus goes to results if there are any, else to history while it shows (no
        // query), starting at index 0; otherwise the mode stays unchanged.
        when {
            uiState.value.results.isNotEmpty() -> {
                setSearchMode(searchMode, SearchMode.RESULTS)
                setResultIndex(resultIndex, 0)
            }
            // This checks the view model's query, not the local query state. Example: no results,
            // three history entries and an empty query give HISTORY at index 0. An empty history,
            // or a query of "x" with no results, matches neither branch.
            uiState.value.resultsHistory.isNotEmpty() && uiState.value.query.isEmpty() -> {
                setSearchMode(searchMode, SearchMode.HISTORY)
                setHistoryIndex(historyIndex, 0)
            }
        }
    }
}
