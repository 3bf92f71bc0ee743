package unnamed

import androidx.compose.runtime.MutableState
import com.zalvatro.btv11.data.models.SearchResult
import com.zalvatro.btv11.viewmodel.SearchViewModel

class SearchResultHandler(
    val viewModel: SearchViewModel,
    val state: MutableState<Any?>,
    val kind: Int
) : (SearchResult) -> Any? {
    /**
     * kind 0 opens the result as a movie, and any other kind opens it as a series.
     */
    override fun invoke(p1: SearchResult): Any? = when (kind) {
        0 -> {
            // The result is saved before the history is reloaded.
            viewModel.searchHistoryRepository.saveSearchResult(p1)
            viewModel.loadSearchHistory()
            val section = p1.toMovie()
            // A search result has no section, so it gets a fixed label and an empty API path.
            state.value = MovieDetail(section, "Búsqueda", "")
            Unit
        }
        else -> {
            viewModel.searchHistoryRepository.saveSearchResult(p1)
            viewModel.loadSearchHistory()
            val section = p1.toSeries()
            state.value = SeriesDetail(section, "Búsqueda", "")
            Unit
        }
    }
}
