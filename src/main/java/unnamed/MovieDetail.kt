/*
 * A screen state that holds a movie with its section name and API path, plus the state it came
 * from, which defaults to HomeState.
 */
package unnamed

import com.zalvatro.btv11.data.models.Movie

class MovieDetail(
    val movie: Movie,
    val sectionName: String = "",
    val apiPath: String = "",
    val previous: ScreenState = HomeState
) : ScreenState() {
    /**
     * previous is left out of both equality and hashing, so two details with the same movie,
     * section and path are equal whatever screen they came from.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MovieDetail) return false
        if (movie != other.movie) return false
        if (sectionName != other.sectionName) return false
        if (apiPath != other.apiPath) return false
        return true
    }

    override fun hashCode(): Int {
        var result: Int = movie.hashCode()
        result = 31 * result + sectionName.hashCode()
        result = 31 * result + apiPath.hashCode()
        return result
    }

    override fun toString(): String {
        return "MovieDetail(movie=" + movie + ", sectionName=" + sectionName + ", apiPath=" + apiPath + ")"
    }
}
