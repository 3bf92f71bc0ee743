/*
 * Handles a chosen search result by saving it to history, reloading the history list, then
 * converting it and passing it to a callback. Kind 0 treats the result as a movie, and every other
 * kind treats it as a series.
 */
package unnamed

import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.models.SearchResult
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.viewmodel.SearchViewModel

class SearchResultHandler(
    val viewModel: SearchViewModel,
    val onMovieSelected: (Movie) -> Unit,
    val onSeriesSelected: (Series) -> Unit,
    val kind: Int
) : (SearchResult) -> Any? {
    override fun invoke(result: SearchResult): Any? = when (kind) {
        0 -> {
            // The save runs before the reload, so the reload can include this result.
            viewModel.searchHistoryRepository.saveSearchResult(result)
            viewModel.loadSearchHistory()
            val movie = result.toMovie()
            onMovieSelected(movie)
            Unit
        }
        else -> {
            viewModel.searchHistoryRepository.saveSearchResult(result)
            viewModel.loadSearchHistory()
            val series = result.toSeries()
            onSeriesSelected(series)
            Unit
        }
    }
}
