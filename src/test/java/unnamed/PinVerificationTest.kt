/*
 * Tests the PIN screen for section 7 with PIN 1234 under Robolectric. A wrong PIN counts an
 * attempt, the right one opens the section and clears the count, and five failures lock the
 * section. PinAttemptManager keeps the failed count keyed by section id and reads it through the
 * activity. That is why a freshly launched screen still shows the lock.
 */
package unnamed

import android.view.KeyEvent.KEYCODE_DPAD_CENTER as ENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT as LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP as UP
import com.zalvatro.btv11.ComposeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinVerificationTest : ScreenTestBase() {

    /**
     * Counts calls to the open callback. A wrong or locked entry must leave it at 0.
     */
    private var opened = 0

    private fun pinScreen() = launch {
        PinVerificationScreen("Adultos", "7", "1234", { opened++ }, {})
    }

    // The check runs 300 ms (real time) after the fourth digit.
    private fun ComposeHarness.enter(pin: String, then: String) {
        // click finds each digit button by its text.
        pin.forEach { click(it.toString()) }
        waitForText(then)
    }

    @Test
    fun wrongPinCountsAnAttemptThenTheRightOneOpensTheSection() {
        val screen = pinScreen()
        screen.enter("1235", then = "Intentos: 1/5")
        assertTrue(screen.hasText("PIN incorrecto"))
        assertEquals(0, opened)

        // With the remote: the highlight is on the last key pressed (5), OK enters the highlighted key.
        listOf(UP, LEFT, ENTER, RIGHT, ENTER, RIGHT, ENTER, DOWN, LEFT, LEFT, ENTER).forEach { screen.key(it) }
        // The remote sequence enters 1234, which opens the section.
        screen.waitUntil { opened == 1 }
        // A correct PIN resets the failed-attempt count to 0.
        assertEquals(0, PinAttemptManager.getFailedAttempts(screen.activity, "7"))
    }

    @Test
    fun fiveWrongPinsLockTheSectionEvenWhenReopened() {
        val screen = pinScreen()
        (1..4).forEach { screen.enter("0000", then = "Intentos: $it/5") }
        screen.enter("0000", then = "Sección Bloqueada")
        // The lock lasts just under five minutes, so the timer reads 04:.
        assertTrue(screen.hasText("Tiempo restante: 04:"))

        // A new screen shows the lock at once, before any digit is entered.
        assertTrue(pinScreen().hasText("Sección Bloqueada"))
        assertEquals(0, opened)
    }
}
