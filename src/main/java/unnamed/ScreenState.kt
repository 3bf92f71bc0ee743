package unnamed

import com.zalvatro.btv11.data.models.Episode
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.models.SubSection

/**
 * The screen SuperTVApp shows. A catalogue holds its section's name and API path; a screen opened
 * from another one holds that one as previous, where its on-screen back returns.
 */
sealed class ScreenState

data object HomeState : ScreenState()

data object SearchState : ScreenState()

data object ActivationState : ScreenState()

data object SuspendedState : ScreenState()

// The account screen ("Mi Cuenta"), opened from Home's profile action.
data object SettingsState : ScreenState()

// A PIN-locked section; onSuccess opens it once the PIN is right.
class PinState(val sectionName: String, val sectionCve: String, val onSuccess: () -> Unit) : ScreenState()

data class SubSectionsState(val title: String, val sections: List<SubSection>) : ScreenState()

data class MoviesState(val sectionName: String, val apiPath: String) : ScreenState()

data class SeriesState(val sectionName: String, val apiPath: String) : ScreenState()

data class LiveTvState(val sectionName: String, val apiPath: String) : ScreenState()

data class EpisodesState(
    val series: Series,
    val sectionName: String = "",
    val apiPath: String = "",
    val previous: ScreenState = HomeState
) : ScreenState()

data class EpisodePlayerState(
    val episode: Episode,
    val series: Series,
    val startAutoplay: Boolean,
    val sectionName: String = "",
    val apiPath: String = "",
    val previous: ScreenState = HomeState
) : ScreenState()

data class MoviePlayerState(
    val movie: Movie,
    val sectionName: String = "",
    val apiPath: String = "",
    val startAutoplay: Boolean = false,
    val previous: ScreenState = HomeState
) : ScreenState()
