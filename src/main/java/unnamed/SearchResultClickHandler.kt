/*
 * Adapts one search result into a no-argument click callback. Invoking it routes the result to the
 * movie or series handler according to its type string.
 */
package unnamed

import com.zalvatro.btv11.data.models.SearchResult

class SearchResultClickHandler(
    private val result: SearchResult,
    private val onMovieClick: (SearchResult) -> Unit,
    private val onSeriesClick: (SearchResult) -> Unit
) : () -> Unit {
    fun dispatchResultClick() {
        // Any type other than exactly "movie" or "series" matches no branch, and the click does
        // nothing.
        when (result.type) {
            "movie" -> onMovieClick(result)
            "series" -> onSeriesClick(result)
        }
    }

    override fun invoke() {
        dispatchResultClick()
    }
}
