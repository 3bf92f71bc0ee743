package unnamed

import com.zalvatro.btv11.data.models.Series

/**
 * Manejador de clic para una serie.
 */
internal class SeriesClickHandler(
    private val onSeriesClick: (Series) -> Unit,
    private val series: Series
) : () -> Unit {
    /**
     * Bound to one series, so each card reports its own item.
     */
    override fun invoke() {
        onSeriesClick(series)
    }
}
