package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import com.zalvatro.btv11.data.models.SeriesCategory

/**
 * Scroll al elemento seleccionado cuando la fila de esta categoría es la seleccionada.
 */
suspend fun ScrollToCategory(
    rowIndex: Int,
    category: SeriesCategory,
    listState: LazyListState,
    isSmall: Boolean,
    selectedRowIndex: MutableIntState,
    selectedItemIndex: MutableIntState,
    ) {
        // Hacer scroll al nuevo elemento seleccionado
        if (rowIndex == getRowIndex(selectedRowIndex)) {
            // Verificar que la categoría tenga contenido antes de hacer scroll
            if (category.contenido.isNotEmpty()) {
                // Índice del elemento seleccionado
                val itemIndex = getItemIndex(selectedItemIndex)
                // A negative offset places the item 150 or 200 pixels in from the start, leaving
                // earlier cards in view.
                val scrollOffset = if (isSmall) -150 else -200

                // Runs only for the selected row, and only when its category has content.
                listState.animateScrollToItem(
                    index = itemIndex,
                    scrollOffset = scrollOffset
                )

            }
        }
}
