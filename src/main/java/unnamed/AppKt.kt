/*
 * Runs the app's navigation as one Compose state machine. A ScreenState held in currentState picks
 * which screen is drawn, and each screen's callbacks write the next state back into it. Activation
 * status from ActivationViewModel arrives as uiState, and an effect forces the suspended or
 * activation screen when that status changes. Detail and player states carry a previous state, so
 * their own back actions restore the exact screen they came from. The system back button jumps
 * straight to Home.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import com.zalvatro.btv11.viewmodel.ActivationViewModel
import com.zalvatro.btv11.viewmodel.SearchViewModel
import kotlinx.coroutines.launch

@Composable
fun SuperTVApp() {
    // The view models are obtained above the screen switch, so each screen that receives them
    // shares the same instance. Their state survives leaving and re-entering a screen.
    val activationViewModel: ActivationViewModel = viewModel()
    val uiState by activationViewModel.uiState.collectAsState()
    val searchViewModel: SearchViewModel = viewModel()
    val coroutineScope = rememberCoroutineScope()
    // The cast widens the state's type from HomeState to ScreenState, so every other screen state
    // can be assigned to it later.
    val currentState = remember { mutableStateOf(HomeState as ScreenState) }
    // Home's section routing (LambdaDispatcher kind 5, which reads the PIN from the activation
    // state) and its profile action (SwitchedFunction0 kind 14) set the screen as Any?.
    @Suppress("UNCHECKED_CAST")
    val selected = currentState as MutableState<Any?>
    // Code holding activationState reads the latest uiState when it runs, not the value captured
    // when its lambda was built.
    val activationState = rememberUpdatedState(uiState)
    val isSuspensionReminderActive = uiState.isSuspended
    val isActivated = uiState.isActivated
    // The effect restarts only when one of these two flags changes, not on other uiState updates
    // such as a new message or username.
    LaunchedEffect(isSuspensionReminderActive, isActivated) {
        // Switch to the blocking screens whenever the account status changes
        if (uiState.isSuspended == true) {
            currentState.value = SuspendedState
        } else if (uiState.isActivated == false) {
            currentState.value = ActivationState
        }
    }
    // Back handling is enabled only off the root and blocking screens. From any other screen, even
    // a player several levels deep, system back goes straight to Home rather than to the state's
    // previous.
    BackHandler(
        currentState.value != HomeState && currentState.value != ActivationState && currentState.value != SuspendedState,
        { currentState.value = HomeState }
    )
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val state = currentState.value
        when (state) {
            is ActivationState -> ActivationScreen(
                { currentState.value = HomeState },
                {},
                activationViewModel
            )
            is SuspendedState -> {
                // This is the fallback text when the status carries no suspension message.
                val message = uiState.suspensionMessage ?: "Servicio suspendido (Contacte soporte)"
                val username = uiState.username
                // The retry callback runs checkStatus in the composition's scope. Any change to
                // the suspension or activation flags comes back through uiState and reruns the
                // effect above.
                SuspendedScreen(
                    message,
                    username,
                    uiState.deviceId,
                    { coroutineScope.launch { activationViewModel.checkStatus() } }
                )
            }
            is PinState -> {
                val sectionName = state.sectionName
                val sectionCve = state.sectionCve
                val pin = uiState.userPin ?: "0000"
                // Success runs the callback stored in the PinState, so the caller decides where a
                // correct PIN leads. Cancelling always returns to Home.
                PinVerificationScreen(
                    sectionName,
                    sectionCve,
                    pin,
                    { state.onSuccess() },
                    { currentState.value = HomeState }
                )
            }
            is HomeState -> HomeScreen(
                { SwitchedFunction0(selected, 14)() },
                { LambdaDispatcher(5, selected, activationState)(it) },
                activationViewModel = activationViewModel
            )
            is SearchState -> SearchScreen(
                { currentState.value = HomeState },
                { movie -> currentState.value = MovieDetail(movie = movie, previous = SearchState) },
                { series -> currentState.value = EpisodesState(series = series, previous = SearchState) },
                searchViewModel
            )
            is SubSectionsState -> {
                val sectionTitle = state.title
                val sections = state.sections
                // A section type of exactly "series" opens SeriesState. Any other string opens
                // MoviesState with the same name and API path.
                SubSectionsScreen(
                    sectionTitle,
                    sections,
                    { currentState.value = HomeState },
                    { name, type, api ->
                        currentState.value = if (type == "series") {
                            SeriesState(name, api)
                        } else {
                            MoviesState(name, api)
                        }
                    }
                )
            }
            is SettingsState -> SettingsScreen({ currentState.value = HomeState }, activationViewModel)
            is MoviesState -> {
                val sectionName = state.sectionName
                val apiPath = state.apiPath
                // The detail state keeps this MoviesState as previous. Movies, then detail, then
                // player, unwinds back to detail and then to this exact list.
                MoviesScreen(
                    sectionName,
                    apiPath,
                    { currentState.value = HomeState },
                    { movie -> currentState.value = MovieDetail(movie = movie, previous = state) }
                )
            }
            is SeriesState -> {
                val sectionName = state.sectionName
                val apiPath = state.apiPath
                SeriesScreen(
                    sectionName,
                    apiPath,
                    { currentState.value = HomeState },
                    { series -> currentState.value = EpisodesState(series = series, previous = state) }
                )
            }
            is EpisodesState -> {
                val series = state.series
                // Back returns to whichever state opened the episodes, either a series list or
                // Search. The player state keeps this EpisodesState so it can return here.
                EpisodesScreen(
                    series,
                    { currentState.value = state.previous },
                    { episode, startAutoplay ->
                        currentState.value = EpisodePlayerState(
                            episode = episode,
                            series = state.series,
                            startAutoplay = startAutoplay,
                            previous = state
                        )
                    }
                )
            }
            is EpisodePlayerState -> {
                val context = LocalContext.current
                // The repository is remembered without keys, so it lives as long as this branch
                // stays composed. Switching to another screen drops it.
                val watchHistoryRepository = remember { WatchHistoryRepository(context) }
                // Until the flow emits, the default SeriesProgress supplies the position handed to
                // the player.
                val seriesProgress by watchHistoryRepository.getSeriesProgress(state.series.cve)
                    .collectAsState(WatchHistoryRepository.SeriesProgress())
                val episode = state.episode
                EpisodePlayerScreen(
                    episode,
                    state.series,
                    state.startAutoplay,
                    seriesProgress.position,
                    { currentState.value = state.previous }
                )
            }
            is MovieDetail -> MovieDetailScreen(
                state.movie,
                { currentState.value = state.previous },
                { startAutoplay ->
                    currentState.value = MoviePlayerState(
                        movie = state.movie,
                        startAutoplay = startAutoplay,
                        previous = state
                    )
                }
            )
            is MoviePlayerState -> VideoPlayerScreen(
                state.movie,
                state.startAutoplay,
                { currentState.value = state.previous }
            )
            is LiveTvState -> LiveTVScreen(
                state.sectionName,
                state.apiPath,
                { currentState.value = HomeState }
            )
        }
    }
}
