/*
 * When a series card gains focus, it records the card's row and item in the shared selection
 * states, then passes them to the view model's pagination update along with the first visible
 * index of the list state it was given.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusState
import com.zalvatro.btv11.viewmodel.SeriesViewModel

/**
 * Maneja el cambio de foco en una tarjeta, actualizando estado y persistencia.
 */
internal class SeriesFocusChangeHandler(
    private val rowIndex: Int,
    private val itemIndex: Int,
    private val model: SeriesViewModel,
    private val listState: LazyListState,
    private val selectedRowIndex: MutableIntState,
    private val selectedItemIndex: MutableIntState
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Focus loss also calls this handler, and then nothing changes.
        if (state.isFocused) {
            setRowIndex(selectedRowIndex, rowIndex)
            setItemIndex(selectedItemIndex, itemIndex)
            // The first visible index is read at the moment focus arrives.
            model.updatePagination(
                rowIndex,
                itemIndex,
                listState.firstVisibleItemIndex
            )
        }
    }
}
