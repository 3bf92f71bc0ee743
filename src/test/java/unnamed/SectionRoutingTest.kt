/*
 * Checks which screen state a Section routes to. Each test routes a made-up Section through the
 * dispatcher and reads back the `selected` state that the dispatcher writes. JUnit builds a new
 * instance for every test, so `selected` starts at HomeState each time.
 */
package unnamed

import androidx.compose.runtime.mutableStateOf
import com.zalvatro.btv11.data.models.Section
import com.zalvatro.btv11.data.models.SubSection
import com.zalvatro.btv11.viewmodel.ActivationUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home's section routing as SuperTVApp joins it: LambdaDispatcher kind 5 over the current screen. */
class SectionRoutingTest {

    private val selected = mutableStateOf<Any?>(HomeState)

    /**
     * The account PIN defaults to "1234", so a section counts as locked unless a test passes null.
     */
    private fun route(section: Section, userPin: String? = "1234"): Any? {
        LambdaDispatcher(5, selected, mutableStateOf(ActivationUiState(userPin = userPin)))(section)
        return selected.value
    }

    /**
     * Cve is always "9". The name becomes "Sección <type>" and the api becomes "<type>.php". For
     * example, section("movies") yields the "Sección movies" and "movies.php" that MoviesState is
     * expected to carry.
     */
    private fun section(type: String, pin: String = "0", subsections: List<SubSection>? = null) =
        Section("9", "Sección $type", "", type, pin, "$type.php", subsections)

    @Test
    fun eachSectionTypeOpensItsScreen() {
        // Search opens directly even with pin "1", so no PIN is asked for it.
        assertEquals(SearchState, route(section("buscar", pin = "1")))
        assertEquals(LiveTvState("Sección livetv", "livetv.php"), route(section("livetv")))
        assertEquals(MoviesState("Sección movies", "movies.php"), route(section("movies")))
        assertEquals(SeriesState("Sección series", "series.php"), route(section("series")))
        val sub = SubSection("1", "Sub", "", "movies", 1, "sub.php")
        // Subsections win over the type: a movies section that has them gives SubSectionsState
        // rather than MoviesState.
        assertEquals(SubSectionsState("Sección movies", listOf(sub)), route(section("movies", subsections = listOf(sub))))
    }

    @Test
    fun aLockedSectionAsksForThePinOnlyWhenTheAccountHasOneAndOpensAfterIt() {
        // The cast fails the test if anything other than PinState comes back.
        val pinState = route(section("series", pin = "1")) as PinState
        assertEquals("Sección series", pinState.sectionName)
        assertEquals("9", pinState.sectionCve)
        // A correct PIN must store the section's own screen, not return home.
        pinState.onSuccess()
        assertEquals(SeriesState("Sección series", "series.php"), selected.value)

        // The same locked section opens directly when the account has no PIN.
        assertTrue(route(section("movies", pin = "1"), userPin = null) is MoviesState)
    }
}
