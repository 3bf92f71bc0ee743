/*
 * Wraps one MutableState and an integer kind into a no-argument function, so a single class can
 * stand in for many state-changing callbacks. The kind picks the action. Kinds 0 to 9 (except 6,
 * which goes home), 20 and every unlisted value set a Boolean flag. Kinds 10, 11, 13 and 15 to 19
 * go home, 14 opens settings, and 12 performs back navigation. The receiver must hold the type its
 * kind writes, since kind 12 casts the current value to ScreenState?.
 */
package unnamed

import androidx.compose.runtime.MutableState

// Runs one of several state callbacks, chosen by [kind], on the captured [receiver].
class SwitchedFunction0(
    @JvmField val receiver: MutableState<Any?>,
    @JvmField val kind: Int
) : () -> Any? {

    /**
     * Every branch returns Unit, though the declared return type is Any?.
     */
    override fun invoke(): Any? {
        return when (kind) {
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
                val value = receiver.value as ScreenState?
                var target: ScreenState = HomeState
                if (value !is SearchState && value !is PinState) {
                    if (value is MoviePlayerState) {
                        // Example: from a MoviePlayerState in section "Acción", back gives
                        // MovieDetail for that movie and section, back again gives MoviesState for
                        // "Acción", and a third back gives HomeState, since MoviesState matches no
                        // branch.
                        target = MovieDetail(value.movie, value.sectionName, value.apiPath)
                    } else if (value is EpisodePlayerState) {
                        target = EpisodesState(value.series, value.sectionName, value.apiPath)
                    } else if (value is MovieDetail) {
                        // A detail opened from search results carries the section name "Búsqueda"
                        // and so returns to SearchState rather than to a section list; episodes
                        // follow the same rule below.
                        target = if (value.sectionName != "Búsqueda") {
                            MoviesState(value.sectionName, value.apiPath)
                        } else {
                            SearchState
                        }
                    } else if (value is EpisodesState) {
                        target = if (value.sectionName != "Búsqueda") {
                            SeriesState(value.sectionName, value.apiPath)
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
                receiver.value = SettingsState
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

// The state callbacks of kinds 0 to 9, 20 and 21: each sets the captured flag or goes home.
private fun refreshFlag(state: MutableState<Any?>) = setFlag(state, true)
/**
 * Null and false both become true, and true becomes false.
 */
private fun toggleFlag(state: MutableState<Any?>) = setFlag(state, state.value != true)
private fun releaseKey(state: MutableState<Any?>) = setFlag(state, false)
private fun pressKey(state: MutableState<Any?>) = setFlag(state, true)
private fun dismissDialog(state: MutableState<Any?>) = setFlag(state, false)
private fun cancelDialog(state: MutableState<Any?>) = setFlag(state, false)
private fun hideOverlay(state: MutableState<Any?>) = setFlag(state, false)
private fun showOverlay(state: MutableState<Any?>) = setFlag(state, true)
private fun closeOverlay(state: MutableState<Any?>) = setFlag(state, false)
private fun hidePlayerOverlay(state: MutableState<Any?>) = setFlag(state, false)
private fun showPlayerOverlay(state: MutableState<Any?>) = setFlag(state, true)

private fun returnHome(state: MutableState<Any?>) {
    state.value = HomeState
}

private fun setFlag(state: MutableState<Any?>, value: Boolean) {
    state.value = value
}
