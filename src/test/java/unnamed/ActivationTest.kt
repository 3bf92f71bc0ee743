/*
 * Drives the activation screens under Robolectric against the stub server. The tests pick the
 * device the server sees by writing ANDROID_ID through Settings.Secure. The stub answers inactive
 * for ordinary ids and suspended for stub-suspended-device. The tests then read the server's
 * receivedCodes and checkedDevices to learn what the screens sent and how often they checked.
 */
package unnamed

import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvatro.btv11.viewmodel.ActivationViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** The licence check's screens against the stand-in server, which never answers active. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest : ScreenTestBase() {

    @Before
    fun setUp() {
        // Runs before each test so the screens have a server to call from their first composition.
        StubServer.start()
    }

    private fun deviceId(id: String) =
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, id)

    @Test
    fun anUnactivatedDeviceShowsItsCodeCountdownAndIdAndSendsANewCodeEveryTwoMinutes() {
        deviceId("tv-sala-01")
        // If activation were ever reported, the first callback would fail the test.
        val screen = launch { ActivationScreen({ error("never active") }, {}) }
        // The server records the code before it is looked for on screen, which is why the code can
        // be read from there.
        screen.waitUntil { StubServer.receivedCodes["tv-sala-01"]?.size == 1 }
        val code = StubServer.receivedCodes.getValue("tv-sala-01").single()
        screen.waitForText(code)
        assertTrue(screen.hasText("Nuevo código en: 0"))
        assertTrue(screen.hasText("tv-sala-01"))

        // Frames move the looper's clock too, so the countdown may be a little on.
        screen.advance(5_000)
        // Five seconds into a two-minute cycle the countdown should read 01:55. Frames add time,
        // so only the 01:5 prefix is checked.
        assertTrue(screen.hasText("Nuevo código en: 01:5"))
        // 5 000 + 115 000 = 120 000 ms is one full cycle, so a second code is generated and sent.
        screen.advance(115_000)
        screen.waitUntil { StubServer.receivedCodes.getValue("tv-sala-01").size == 2 }
        val renewed = StubServer.receivedCodes.getValue("tv-sala-01").last()
        screen.waitForText(renewed)
        // The status is checked again during the cycle, not only at start.
        assertTrue(StubServer.checkedDevices.count { it == "tv-sala-01" } > 1)
    }

    @Test
    fun aSuspendedDeviceSeesItsMessageAndUserAndChecksAgain() {
        deviceId("stub-suspended-device")
        // As SuperTVApp shows SuspendedState.
        var checked = 0
        val screen = launch {
            val model: ActivationViewModel = viewModel()
            val uiState by model.uiState.collectAsState()
            // Only the suspended branch is rendered. Each retry passed to SuspendedScreen
            // increments checked.
            if (uiState.isSuspended) {
                SuspendedScreen(uiState.suspensionMessage ?: "", uiState.username, uiState.deviceId, { model.checkStatus(); checked++ })
            }
        }
        screen.waitForText("Tu cuenta está suspendida.")
        assertTrue(screen.hasText("cliente_suspendido"))
        // Only the start of the device id is matched.
        assertTrue(screen.hasText("stub-suspended-"))
        // A suspended device never sends an activation code.
        assertEquals(null, StubServer.receivedCodes["stub-suspended-device"])

        val checks = StubServer.checkedDevices.size
        // A re-check reaches the server on its own, without a key press.
        screen.waitUntil { StubServer.checkedDevices.size > checks }
        assertEquals("stub-suspended-device", StubServer.checkedDevices.last())
        // Once a check is over, OK checks at once, without waiting out the six-second countdown.
        screen.waitUntil { checked > 0 }
        val before = StubServer.checkedDevices.size
        screen.key(KeyEvent.KEYCODE_ENTER)
        // A 3-second limit proves Enter triggers a check rather than the six-second countdown.
        screen.waitUntil(3_000) { StubServer.checkedDevices.size > before }
    }
}
