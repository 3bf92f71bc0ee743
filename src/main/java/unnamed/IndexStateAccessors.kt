package unnamed

import androidx.compose.runtime.MutableIntState

/**
 * Accessors of the shared selection states: the movie rows read and write them as category and
 * movie, the series rows as row and item.
 */
internal fun MutableIntState.getCategoryIndex(): Int = intValue

internal fun MutableIntState.setCategoryIndex(index: Int) {
    intValue = index
}

internal fun MutableIntState.getMovieIndex(): Int = intValue

internal fun MutableIntState.setMovieIndex(index: Int) {
    intValue = index
}

internal fun getRowIndex(state: MutableIntState): Int = state.intValue

internal fun setRowIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

internal fun getItemIndex(state: MutableIntState): Int = state.intValue

internal fun setItemIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}
