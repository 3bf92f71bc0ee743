package unnamed

import androidx.compose.runtime.MutableState

// Runs one of several state callbacks, chosen by [getCtxt], on the captured [receiver].
class SwitchedFunction0(
    @JvmField val receiver: MutableState<Any?>,
    @JvmField val getCtxt: Int
) : () -> Any? {

    override fun invoke(): Any? {
        return when (getCtxt) {
            0 -> refreshFlag(receiver)
            1 -> toggleFlag(receiver)
            2 -> releaseKey(receiver)
            3 -> pressKey(receiver)
            4 -> dismissDialog(receiver)
            5 -> cancelDialog(receiver)
            6 -> returnHome(receiver)
            7 -> hideOverlay(receiver)
            8 -> showOverlay(receiver)
            9 -> closeOverlay(receiver)
            10 -> {
                receiver.value = HomeState
                Unit
            }
            11 -> {
                receiver.value = HomeState
                Unit
            }
            12 -> {
                // Back navigation: choose the screen to return to from the current one
                val value = receiver.value as Screen?
                var target: Screen = HomeState
                if (value !is SearchState && value !is PinState) {
                    if (value is Screen.VideoPlayer) {
                        val current = receiver.value as Screen.VideoPlayer
                        target = Screen.MovieDetail(current.movie, current.sectionName, current.apiPath)
                    } else if (value is Screen.EpisodePlayer) {
                        val current = receiver.value as Screen.EpisodePlayer
                        target = Screen.Episodes(current.series, current.sectionName, current.apiPath)
                    } else if (value is Screen.MovieDetail) {
                        val current = receiver.value as Screen.MovieDetail
                        target = if (current.sectionName != "Búsqueda") {
                            MovieDetailSearchScreen(current.sectionName, current.apiPath)
                        } else {
                            SearchState
                        }
                    } else if (value is Screen.Episodes) {
                        val current = receiver.value as Screen.Episodes
                        target = if (current.sectionName != "Búsqueda") {
                            EpisodesSearchScreen(current.sectionName, current.apiPath)
                        } else {
                            SearchState
                        }
                    }
                }
                receiver.value = target
                Unit
            }
            13 -> {
                receiver.value = HomeState
                Unit
            }
            14 -> {
                receiver.value = ClosedScreen
                Unit
            }
            15 -> {
                receiver.value = HomeState
                Unit
            }
            16 -> {
                receiver.value = HomeState
                Unit
            }
            17 -> {
                receiver.value = HomeState
                Unit
            }
            18 -> {
                receiver.value = HomeState
                Unit
            }
            19 -> {
                receiver.value = HomeState
                Unit
            }
            20 -> hidePlayerOverlay(receiver)
            else -> showPlayerOverlay(receiver)
        }
    }
}
