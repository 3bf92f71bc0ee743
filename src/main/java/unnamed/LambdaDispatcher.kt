package unnamed

import android.os.Bundle
import android.os.Parcel
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.State
import androidx.compose.runtime.changelist.Operations
import androidx.compose.runtime.saveable.serialization.SerializableSaverKt
import androidx.compose.runtime.snapshots.`SnapshotStateList$Companion$CREATOR$1`
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.TypefaceRequest
import androidx.compose.ui.text.font.TypefaceRequestCache
import androidx.compose.ui.text.font.TypefaceResult
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.EditProcessor
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.models.Section
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.viewmodel.ActivationUiState

/**
 * One function object serves many call sites: kind picks the body, first and second are the
 * captured values, and p1 is the call argument. If kind and the captured types disagree, a cast
 * throws ClassCastException.
 */
class LambdaDispatcher(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            TapGestureHandler.onTapAt(
                first as (() -> Unit),
                second as (() -> Unit),
                p1 as Offset)
        }
        1 -> {
            EditProcessor.a(
                first as EditCommand,
                second as EditProcessor,
                p1 as EditCommand)
        }
        2 -> {
            FontFamilyResolverImpl.a(
                first as FontFamilyResolverImpl,
                second as TypefaceRequest,
                p1 as (androidx.compose.runtime.State<Any?>) -> Unit)
        }
        3 -> {
            onCategoryClick(
                first as State<Any?>,
                second as (Category) -> Unit,
                p1 as Category)
        }
        4 -> {
            val movie = first as MovieDetail
            val selectedMovie = second as MutableState<Any?>
            // Copies the current detail's fields and adds the Boolean that was passed in as p1.
            selectedMovie.value = MovieSelection(
                movie.movie,
                movie.sectionName,
                movie.apiPath,
                p1 as Boolean
            )
            Unit
        }
        5 -> {
            val selected = first as MutableState<Any?>
            val activation = second as State<ActivationUiState>
            val section = p1 as Section
            // Order matters: search sections win over PIN protection, the PIN prompt appears only
            // when the activation state has a user PIN, and subsections apply only to sections
            // that were not PIN-gated.
            when {
                section.type == "buscar" || section.type == "search" -> {
                    selected.value = SearchState
                }
                section.pin == "1" && activation.value.userPin != null -> {
                    selected.value = PinState(section.name, section.cve, ActionDispatcher(12, section, selected))
                }
                !section.subsections.isNullOrEmpty() -> {
                    selected.value = SubSectionsState(section.name, section.subsections)
                }
                else -> {
                    // An unrecognised type leaves the selection unchanged.
                    when (section.type) {
                        "livetv" -> selected.value = LiveTvSection(section.name, section.api)
                        "movies", "movie" -> selected.value = MovieDetailSearchScreen(section.name, section.api)
                        "series" -> selected.value = SeriesSearchScreen(section.name, section.api)
                    }
                }
            }
            // Returns Unit so that every branch gives the same result type.
            Unit
        }
        6 -> {
            val request = first as MovieDetailSearchScreen
            val selected = second as MutableState<Any?>
            val movie = p1 as Movie
            // Keeps the section name and API path of the screen the movie was picked from.
            selected.value = MovieDetail(movie, request.sectionName, request.apiPath)
            Unit
        }
        7 -> {
            val request = first as SeriesSearchScreen
            val selected = second as MutableState<Any?>
            val series = p1 as Series
            selected.value = SeriesDetail(series, request.sectionName, request.apiPath)
            Unit
        }
        8 -> {
            Operations.a(
                first as Operations,
                second as String,
                p1)
        }
        9 -> {
            Recomposer.c(
                first as Recomposer,
                second as Throwable,
                p1 as Throwable)
        }
        10 -> {
            Recomposer.f(
                first as ControlledComposition,
                second as RecomposeKey,
                p1)
        }
        11 -> {
            SerializableSaverKt.a(
                first as ElementSerializer<*>,
                second as SaverKey,
                p1 as Bundle)
        }
        12 -> {
            handleFocusChanged(
                first as (FocusState) -> Unit,
                second as MutableState<Boolean>,
                p1 as FocusState)
        }
        13 -> {
            `SnapshotStateList$Companion$CREATOR$1`.a(
                first as Parcel,
                second as ClassLoader,
                p1 as Int?)
        }
        else -> {
            TypefaceRequestCache.a(
                first as TypefaceRequestCache,
                second as TypefaceRequest,
                p1 as TypefaceResult)
        }
    }
}
