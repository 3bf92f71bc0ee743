package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The part of the search screen that owns the D-pad: the on-screen keyboard, the history list or
 * the result list.
 */
enum class SearchMode { KEYBOARD, HISTORY, RESULTS }

// Reads and writes of the search screen's states, shared by the screen's helper composables.
internal fun getQuery(state: MutableState<String>): String = state.value

internal fun setQuery(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setSearchMode(state: MutableState<SearchMode>, value: SearchMode) {
    state.value = value
}

internal fun isSearchActive(state: MutableState<Boolean>): Boolean = state.value

internal fun setSearchActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getKeyboardRow(state: MutableIntState): Int = state.intValue

internal fun getKeyboardColumn(state: MutableIntState): Int = state.intValue

internal fun getResultIndex(state: MutableIntState): Int = state.intValue

internal fun setResultIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun getHistoryIndex(state: MutableIntState): Int = state.intValue

internal fun setHistoryIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}
