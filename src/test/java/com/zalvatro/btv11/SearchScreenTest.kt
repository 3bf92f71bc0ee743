package com.zalvatro.btv11

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.models.SearchResult
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.repository.SearchHistoryRepository
import com.zalvatro.btv11.viewmodel.SearchViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StubServer
import unnamed.SearchScreen
import unnamed.ScreenTestBase

/** The search screen against the stub's buscar.php, driven with the remote as on a TV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class SearchScreenTest : ScreenTestBase() {

    private val movies = mutableListOf<Movie>()
    private val series = mutableListOf<Series>()

    @Before
    fun startStub() {
        StubServer.start()
    }

    // The view model is made here, as the app's root makes it, on this test's application: Compose's
    // viewModel() would make it through a factory that keeps the first test's application.
    private fun launch(): ComposeHarness {
        val viewModel = SearchViewModel(RuntimeEnvironment.getApplication())
        val h = launch { SearchScreen({}, { movies += it }, { series += it }, viewModel) }
        // The remote's keys go to the screen once it has taken the focus.
        h.waitUntil { h.nodes().any { it.config.getOrNull(SemanticsProperties.Focused) == true } }
        return h
    }

    /** Types [word] on the on-screen keyboard: back to the top-left key, then down and right to each letter, then OK. */
    private fun ComposeHarness.type(word: String) {
        val rows = listOf("QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM")
        for (c in word) {
            repeat(2) { key(KeyEvent.KEYCODE_DPAD_UP) }
            repeat(9) { key(KeyEvent.KEYCODE_DPAD_LEFT) }
            val row = rows.indexOfFirst { c in it }
            repeat(row) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
            repeat(rows[row].indexOf(c)) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }
            key(KeyEvent.KEYCODE_DPAD_CENTER)
        }
    }

    @Test
    fun typedQueryListsMatchingMoviesAndSeries_andOpensThem() {
        val h = launch()
        h.type("NOCHEX")
        h.click("Borrar") // the keyboard's ⌫ key takes the X off again
        h.waitForText("3 resultados para \"NOCHE\"")

        h.click("La Noche Larga")
        assertEquals("102", movies.single().cve)
        assertEquals("La Noche Larga", movies.single().tituloLatino)
        assertTrue(movies.single().videos.single().url.endsWith(".wav"))

        // From the X key down to the control row and into the results (the keyboard hides), then
        // on to the third: the series.
        repeat(2) { h.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertTrue(h.hasText("La Noche Larga") && h.hasText("Sombras en la Noche") && h.hasText("Noches de Verano"))
        repeat(2) { h.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        h.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("201", series.single().cve)
        assertEquals("Noches de Verano", series.single().tituloLatino)
    }

    @Test
    fun queryWithNoMatchShowsTheServersMessage() {
        val h = launch()
        h.type("XYZ")
        h.waitForText("No se encontraron resultados para \"XYZ\"")
    }

    @Test
    fun openedResultsStayInHistory_oneCanBeRemoved_andAllCleared() {
        val h = launch()
        h.type("NOCHE")
        h.waitForText("3 resultados")
        h.click("Ocultar teclado")
        h.click("La Noche Larga")
        h.click("Noches de Verano")
        // Back leaves the results for the keyboard, then empties the query: the history shows.
        repeat(2) { h.key(KeyEvent.KEYCODE_BACK) }
        h.waitForText("Vistos recientemente")
        assertTrue(h.hasText("La Noche Larga") && h.hasText("Noches de Verano"))

        h.click("Eliminar") // the lowest entry: the first one opened
        assertFalse(h.hasText("La Noche Larga"))
        assertTrue(h.hasText("Noches de Verano"))

        h.click("Limpiar todo")
        assertFalse(h.hasText("Vistos recientemente") || h.hasText("Noches de Verano"))
    }

    @Test
    fun theHistoryHidesBehindNoResultsAndTheKeyboardComesBackFromIt() {
        SearchHistoryRepository(RuntimeEnvironment.getApplication())
            .saveSearchResult(SearchResult(1, "movie", "Película 1", 2000, "", cveCatTipoContenido = 1, contentTypeDescription = "Película"))
        val h = launch()
        // With no match shown, Down from the control row stays on the keyboard.
        h.type("XYZ")
        h.waitForText("No se encontraron resultados")
        repeat(2) { h.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertTrue(h.hasText("Borrar"))
        // Back empties the query and the history shows; hidden from the top bar, the keyboard
        // comes back when Up leaves the history.
        h.key(KeyEvent.KEYCODE_BACK)
        h.waitForText("Vistos recientemente")
        h.click("Ocultar teclado")
        assertFalse(h.hasText("Borrar"))
        h.key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(h.hasText("Borrar"))
    }

    @Test
    fun historySelectionStopsAtTheLastEntryShown() {
        val history = SearchHistoryRepository(RuntimeEnvironment.getApplication())
        for (i in 1..12) history.saveSearchResult(SearchResult(i, "movie", "Película $i", 2000, "", cveCatTipoContenido = 1, contentTypeDescription = "Película"))
        val h = launch()
        // Down from the keyboard's three letter rows and control row into the history, then far past its end.
        repeat(4 + 15) { h.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        h.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // Newest first: the 10th shown is the 3rd saved.
        assertEquals("Película 3", movies.single().tituloLatino)
    }
}
