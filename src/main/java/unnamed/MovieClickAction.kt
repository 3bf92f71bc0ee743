/*
 * Binds one movie to a click callback so it can be passed as an action with no arguments.
 */
package unnamed

import com.zalvatro.btv11.data.models.Movie

internal class MovieClickAction(
    private val onMovieClick: (Movie) -> Unit,
    private val movie: Movie
) : () -> Unit {
    override operator fun invoke() {
        onMovieClick(movie)
    }
}
