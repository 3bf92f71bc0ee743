package unnamed

import com.zalvatro.btv11.ComposeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinVerificationTest : ScreenTestBase() {

    private var opened = 0

    private fun pinScreen() = launch {
        PinVerificationScreen("Adultos", "7", "1234", { opened++ }, {})
    }

    // The check runs 300 ms (real time) after the fourth digit.
    private fun ComposeHarness.enter(pin: String, then: String) {
        pin.forEach { click(it.toString()) }
        waitForText(then)
    }

    @Test
    fun wrongPinCountsAnAttemptThenTheRightOneOpensTheSection() {
        val screen = pinScreen()
        screen.enter("1235", then = "Intentos: 1/5")
        assertTrue(screen.hasText("PIN incorrecto"))
        assertEquals(0, opened)

        "1234".forEach { screen.click(it.toString()) }
        screen.waitUntil { opened == 1 }
        assertEquals(0, PinAttemptManager.getFailedAttempts(screen.activity, "7"))
    }

    @Test
    fun fiveWrongPinsLockTheSectionEvenWhenReopened() {
        val screen = pinScreen()
        (1..4).forEach { screen.enter("0000", then = "Intentos: $it/5") }
        screen.enter("0000", then = "Sección Bloqueada")
        assertTrue(screen.hasText("Tiempo restante: 04:"))

        assertTrue(pinScreen().hasText("Sección Bloqueada"))
        assertEquals(0, opened)
    }
}
