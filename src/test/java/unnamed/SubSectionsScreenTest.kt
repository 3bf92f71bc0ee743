/*
 * Launches SubSectionsScreen through ScreenTestBase, so every screen is disposed after its test.
 * Each name, type and api triple that the pick callback receives is recorded, so a test can check
 * which subsection a click or remote press opened.
 */
package unnamed

import android.view.KeyEvent
import com.zalvatro.btv11.data.models.SubSection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubSectionsScreenTest : ScreenTestBase() {

    private val opened = mutableListOf<List<String>>()

    /**
     * The varargs become the list shown. Each pick is recorded as a three-item list of name, type
     * and api.
     */
    private fun screen(vararg subsections: SubSection) = launch {
        SubSectionsScreen("Infantil", subsections.toList(), {}, { name, type, api -> opened += listOf(name, type, api) })
    }

    @Test
    fun pickingASubSectionHandsOnItsNameTypeAndApi() {
        val screen = screen(
            SubSection("2", "Series infantiles", "", "series", 2, "series_kids.php"),
            SubSection("1", "Películas infantiles", "", "movies", 1, "movies_kids.php")
        )
        screen.click("Series infantiles")
        // The triple must be the clicked one, not the first listed.
        assertEquals(listOf("Series infantiles", "series", "series_kids.php"), opened.single())
    }

    @Test
    fun theCarouselOfMoreThanThreeOpensTheOneSelectedWithTheRemote() {
        // Five subsections, named Sub 1 to Sub 5, with apis sub1.php to sub5.php.
        val screen = screen(*(1..5).map { SubSection("$it", "Sub $it", "", "movies", it, "sub$it.php") }.toTypedArray())
        screen.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        screen.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Two presses right landing on Sub 3 shows that the selection starts at Sub 1.
        screen.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Sub 3", "movies", "sub3.php"), opened.single())
    }
}
