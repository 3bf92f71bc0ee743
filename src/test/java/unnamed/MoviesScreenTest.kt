/*
 * Tests the movie catalogue, its paging and the movie detail screen under Robolectric at 1280×720
 * dp, against the stub server. Progress is written to WatchHistoryRepository before launch, and
 * the screens read it back from there. MoviesViewModel is fetched from the activity's
 * ViewModelProvider so its state can be checked directly. Some of the screen's delays run on real
 * time, so tests sleep before idling the harness. laterPageDelayMillis is shared server state, so
 * it is reset in finally.
 */
package unnamed

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import com.zalvatro.btv11.ComposeHarness
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import com.zalvatro.btv11.viewmodel.MoviesViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StubServer

/** Movies catalogue and movie detail against the stand-in server, on a TV-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class MoviesScreenTest : ScreenTestBase() {

    /**
     * runBlocking waits for the repository's suspend save to finish before the screen launches.
     */
    private fun saveProgress(cve: String, position: Long, duration: Long) = runBlocking {
        WatchHistoryRepository(RuntimeEnvironment.getApplication()).saveMovieProgress(cve, position, duration)
    }

    /** The screen restores its saved position after a 300 ms delay, which runs on real time. */
    private fun ComposeHarness.awaitRestore() {
        // 400 ms covers the 300 ms delay with some margin, and idle then composes the restored
        // position.
        Thread.sleep(400)
        idle()
    }

    @Test
    fun catalogueListsPagesContinuesAndGoesBack() {
        StubServer.start()
        // 30 000 of 100 000 ms is 30 % watched, which gives movie 103 a Continuar Viendo row.
        saveProgress("103", 30_000, 100_000)
        var backs = 0
        var detail by mutableStateOf<Movie?>(null)
        val h = launch {
            val movie = detail
            // Swapping in the detail screen within the same composition keeps the catalogue's view
            // model alive.
            if (movie == null) MoviesScreen("Películas", "peliculas.php?cat=estrenos", { backs++ }, { detail = it })
            else MovieDetailScreen(movie, { detail = null }, {})
        }
        h.waitForText("Acción")
        assertTrue(h.hasText("Continuar Viendo")) // the movie with progress opens the list
        h.awaitRestore()
        // Page 2 has not been requested yet.
        assertFalse(h.hasText("Puente Norte"))
        h.key(KeyEvent.KEYCODE_DPAD_DOWN)
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT) // near the end of Acción's first page: page 2 is asked for
        h.waitForText("Puente Norte")
        h.key(KeyEvent.KEYCODE_DPAD_DOWN)
        h.waitForText("Drama")
        h.key(KeyEvent.KEYCODE_ENTER)
        // Enter on the focused Drama movie opens 106.
        assertEquals("106", detail?.cve)
        h.key(KeyEvent.KEYCODE_BACK)
        h.waitForText("Drama")
        h.awaitRestore()
        val vm = ViewModelProvider(h.activity as ComponentActivity)[MoviesViewModel::class.java]
        assertEquals(2, vm.uiState.value.selectedCategoryIndex) // kept while the detail was open
        h.key(KeyEvent.KEYCODE_BACK)
        assertEquals(1, backs)
        // Leaving the catalogue calls back and also resets the selected category to 0.
        assertEquals(0, vm.uiState.value.selectedCategoryIndex)
    }

    @Test
    fun aNewPathShowsOnlyItsOwnMovies() {
        StubServer.start()
        var path by mutableStateOf("peliculas.php?cat=estrenos")
        val h = launch { MoviesScreen("Películas", path, {}, {}) }
        h.waitForText("Acción")
        val vm = ViewModelProvider(h.activity as ComponentActivity)[MoviesViewModel::class.java]
        // Acción's second page is still on its way when the path changes: it is dropped.
        StubServer.laterPageDelayMillis = 1_000
        try {
            // Requests the next page on the old path, just before the switch.
            vm.loadMovies("peliculas.php?cat=estrenos", forceReload = false, loadMore = true)
            path = "peliculas.php?cat=infantil"
            h.waitForText("Animación")
            // 1.5 s outlasts the 1 s delay, so the late page has arrived before the check.
            Thread.sleep(1_500)
            h.idle()
            assertFalse(h.hasText("Acción") || h.hasText("Puente Norte"))
        } finally {
            StubServer.laterPageDelayMillis = 0
        }
        // A path without movies shows none of the last one's.
        path = "peliculas.php?cat=nada"
        // The cat=nada path has no movies, and the previous path's movies must disappear.
        h.waitUntil { !h.hasText("Animación") }
    }

    @Test
    fun detailShowsProgressAndPlaysOrRestarts() {
        saveProgress("104", 42_500, 100_000)
        // 97 000 / 100 000 = 97 %.
        saveProgress("105", 97_000, 100_000) // past 95 %: counts as seen, no progress offered
        val plays = mutableListOf<Boolean>()
        var movie by mutableStateOf(Movie(cve = "104", tituloLatino = "Puente Norte"))
        val h = launch { MovieDetailScreen(movie, {}, { plays += it }) }
        // 42 500 / 100 000 = 42.5 %, shown as 42%.
        h.waitForText("42% visto")
        h.key(KeyEvent.KEYCODE_ENTER)
        h.key(KeyEvent.KEYCODE_DPAD_DOWN)
        h.key(KeyEvent.KEYCODE_ENTER)
        // The first Enter continues and reports false. Down and Enter then restart and report
        // true.
        assertEquals(listOf(false, true), plays)
        assertTrue(h.hasText("Continuar viendo"))
        // Changing the movie in place checks that the previous movie's progress is dropped.
        movie = Movie(cve = "105", tituloLatino = "Último Tren")
        h.waitForText("Reproducir")
        assertFalse(h.hasText("visto") || h.hasText("Volver a empezar"))
    }

    @Test
    fun withNoProgressToOfferTheRemotesCenterKeyPlaysFromTheStart() {
        saveProgress("105", 97_000, 100_000)
        val plays = mutableListOf<Boolean>()
        val h = launch { MovieDetailScreen(Movie(cve = "105", tituloLatino = "Último Tren"), {}, { plays += it }) }
        h.waitForText("Reproducir")
        // With no progress to offer, the centre key plays from the start, which reports true.
        h.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(true), plays)
    }
}
