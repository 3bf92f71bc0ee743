/*
 * Drives SeriesScreen and EpisodesScreen through ComposeHarness against StubServer, checking row
 * and item order by on-screen bounds, paging, the error state and what the open callbacks receive.
 * Watch progress is saved through WatchHistoryRepository before each launch, so the screens find
 * it when they load. Remote keys stand in for the user, and each result is read from a list the
 * callback fills.
 */
package unnamed

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.zalvatro.btv11.ComposeHarness
import com.zalvatro.btv11.data.models.Episode
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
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

/** The series catalogue and a series' episodes against the stub's series.php and temporada2.php. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class SeriesScreensTest {

    /**
     * StubServer.start builds its server only once and sets the btv.server property on every call,
     * so each test instance reuses the running server.
     */
    init {
        StubServer.start()
    }

    /**
     * Call this before launching, since the screens read progress when they first load.
     */
    private fun saveProgress(seriesId: String, season: Int, episode: Int, position: Long, duration: Long) = runBlocking {
        WatchHistoryRepository(RuntimeEnvironment.getApplication()).saveSeriesProgress(seriesId, season, episode, position, duration)
    }

    /**
     * A smaller top means higher on screen, and a smaller left means further left. Both fail if
     * the text node is not found.
     */
    private fun ComposeHarness.top(text: String) = node(text).boundsInRoot.top
    private fun ComposeHarness.left(text: String) = node(text).boundsInRoot.left

    @Test
    fun aSeriesSectionShowsContinueWatchingThenItsCategoriesPagesOnAndOpensTheSeries() {
        // Series "204" is half watched (600 of 1200). That should put it in a Continuar Viendo row
        // above the categories.
        saveProgress("204", 1, 1, 600, 1200)
        val opened = mutableListOf<Series>()
        val screen = ComposeHarness.launch { SeriesScreen("Series", "series.php?cat=todas", {}, { opened += it }) }
        screen.waitForText("Noches de Verano")
        assertTrue(screen.top("Continuar Viendo") < screen.top("Drama"))
        assertTrue(screen.left("Noches de Verano") < screen.left("El Juicio"))
        // Frontera only comes with a later page, so it must not show before paging.
        assertFalse(screen.hasText("Frontera"))
        // the screen restores its saved position 300 ms (real time) after the categories arrive
        Thread.sleep(500)
        // Lets the delayed restore run before any key is sent.
        screen.idle()

        screen.key(KeyEvent.KEYCODE_DPAD_DOWN)   // from Continuar Viendo to Drama
        screen.key(KeyEvent.KEYCODE_DPAD_RIGHT)  // near the row's end: page 2 is asked for
        screen.waitForText("Frontera")
        screen.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        screen.key(KeyEvent.KEYCODE_ENTER)
        // single() also fails if Enter opened nothing or more than one series.
        assertEquals("203", opened.single().cve)
    }

    @Test
    fun aPathWithNoSeriesShowsNoneOfTheLastOnes() {
        // `path` is Compose state, so changing it recomposes the same screen with a new path
        // instead of relaunching.
        var path by mutableStateOf("series.php?cat=todas")
        val screen = ComposeHarness.launch { SeriesScreen("Series", path, {}, {}) }
        screen.waitForText("Noches de Verano")
        path = "series.php?cat=nada"
        // Items from the previous path must go away rather than linger.
        screen.waitUntil { !screen.hasText("Noches de Verano") }
    }

    @Test
    fun aCatalogueTheServerDoesNotServeShowsTheError() {
        // The stub has no route for nada.php and answers 404 with an error object.
        val screen = ComposeHarness.launch { SeriesScreen("Series", "nada.php", {}, {}) }
        screen.waitForText("Error al cargar series")
        assertTrue(screen.hasText("Reintentar"))
    }

    @Test
    fun episodesComeBySeasonAndTheSavedOneIsSelectedWithItsProgress() {
        // Season 2, episode 1 at 1800 of 3600 should give a progress bar at 0.5.
        saveProgress("201", 2, 1, 1800, 3600)
        val chosen = mutableListOf<Pair<Episode, Boolean>>()
        val screen = ComposeHarness.launch {
            EpisodesScreen(Series(cve = "201", tituloLatino = "Noches de Verano"), {}, { episode, resume -> chosen += episode to resume })
        }
        screen.waitForText("Temporada 2")
        assertTrue(screen.top("Temporada 1") < screen.top("Temporada 2"))
        assertTrue(screen.top("Marea") < screen.top("Regreso"))
        assertTrue(screen.left("Llegada") < screen.left("Marea"))
        // Exactly one bar at 0.5 shows that only the saved episode carries progress.
        val progress = screen.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }
        assertEquals(listOf(0.5f), progress.map { it.current })

        // With no key moved yet, Enter acts on the preselected saved episode, Regreso.
        screen.key(KeyEvent.KEYCODE_ENTER)       // the saved episode resumes
        screen.key(KeyEvent.KEYCODE_DPAD_UP)
        // Up from season 2 lands on Llegada in season 1, which is passed resume false.
        screen.key(KeyEvent.KEYCODE_ENTER)       // any other starts over
        assertEquals(listOf("Regreso" to true, "Llegada" to false), chosen.map { it.first.nombre to it.second })
    }

    @Test
    fun aSeasonsEpisodesAreOrderedByChapter() {
        val screen = ComposeHarness.launch { EpisodesScreen(Series(cve = "204", tituloLatino = "Vecinos"), {}, { _, _ -> }) }
        screen.waitForText("Piloto")
        // Piloto must come first in its season's row.
        assertTrue(screen.left("Piloto") < screen.left("La mudanza"))
    }
}
