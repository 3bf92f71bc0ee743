/*
 * Stands in for many single-argument lambdas and picks the action by kind. Each branch casts
 * first, second and the argument to the types it expects, so a mismatched kind and payload fails
 * with ClassCastException when invoked. Kinds 0, 3 and 12 hand off to helper functions. Kinds 4 to
 * 7 move navigation forward by writing a new state into a MutableState: a section becomes a screen
 * state, a movie becomes a detail, a series becomes its episodes, and a detail becomes a player
 * state.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.models.Section
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.viewmodel.ActivationUiState

class LambdaDispatcher(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : (Any?) -> Any? {
    /**
     * Kinds 1, 2 and 8 to 11 have no branch and reach the else branch, which throws
     * IllegalArgumentException.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            TapGestureHandler.onTapAt(
                first as (() -> Unit),
                second as (() -> Unit),
                p1 as Offset)
        }
        3 -> {
            onCategoryClick(
                first as State<Any?>,
                second as (Section) -> Unit,
                p1 as Category)
        }
        4 -> {
            val movie = first as MovieDetail
            val selectedMovie = second as MutableState<Any?>
            // The movie, section name and API path are taken from the detail, and the Boolean
            // argument fills the last field.
            selectedMovie.value = MoviePlayerState(
                movie.movie,
                movie.sectionName,
                movie.apiPath,
                p1 as Boolean
            )
            // Branches that only assign state return Unit, so every handled kind yields a value
            // for the Any? result.
            Unit
        }
        5 -> {
            val selected = first as MutableState<Any?>
            // This can be null, and then the PIN branch can never match.
            val activation = second as State<ActivationUiState>?
            val section = p1 as Section
            // Order matters: search sections win over PIN protection, the PIN prompt appears only
            // when the activation state has a user PIN, and subsections apply only to sections
            // that were not PIN-gated. A right PIN runs this again with no activation state, which
            // opens the section.
            when {
                section.type == "buscar" || section.type == "search" -> {
                    selected.value = SearchState
                }
                // Only the exact pin value "1" marks a section as protected, and any other value
                // falls through to the later checks.
                section.pin == "1" && activation?.value?.userPin != null -> {
                    selected.value = PinState(section.name, section.cve) { LambdaDispatcher(5, selected, null)(section) }
                }
                !section.subsections.isNullOrEmpty() -> {
                    selected.value = SubSectionsState(section.name, section.subsections)
                }
                else -> {
                    // A type other than these four strings leaves selected unchanged, so choosing
                    // such a section does nothing.
                    when (section.type) {
                        "livetv" -> selected.value = LiveTvState(section.name, section.api)
                        "movies", "movie" -> selected.value = MoviesState(section.name, section.api)
                        "series" -> selected.value = SeriesState(section.name, section.api)
                    }
                }
            }
            Unit
        }
        6 -> {
            val request = first as MoviesState
            val selected = second as MutableState<Any?>
            val movie = p1 as Movie
            // The detail carries the section name and API path of the list it came from, and kind
            // 4 passes them on to the player state.
            selected.value = MovieDetail(movie, request.sectionName, request.apiPath)
            Unit
        }
        7 -> {
            val request = first as SeriesState
            val selected = second as MutableState<Any?>
            val series = p1 as Series
            // As with movies, the episodes state keeps the section name and API path of the
            // originating list.
            selected.value = EpisodesState(series, request.sectionName, request.apiPath)
            Unit
        }
        12 -> {
            handleFocusChanged(
                first as (FocusState) -> Unit,
                second as MutableState<Boolean>,
                p1 as FocusState)
        }
        else -> throw IllegalArgumentException("Unknown kind $kind")
    }
}

// Kind 12: keeps the focused flag in step with the focus state, then hands the state on.
internal fun handleFocusChanged(onFocusChanged: (FocusState) -> Unit, isFocused: MutableState<Boolean>, state: FocusState) {
    isFocused.value = state.isFocused
    onFocusChanged(state)
}
