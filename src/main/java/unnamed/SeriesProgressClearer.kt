/*
 * Suspends while the repository clears the stored progress for the series, keyed by its cve value.
 */
package unnamed

import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.repository.WatchHistoryRepository

class SeriesProgressClearer(
	private val repository: WatchHistoryRepository,
	private val series: Series
) {

	suspend fun clearProgress() {
		repository.clearSeriesProgress(series.cve)
	}
}
