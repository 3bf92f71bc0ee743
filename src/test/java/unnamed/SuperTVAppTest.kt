/*
 * Launches the whole SuperTVApp under a chosen device id and checks which first screen follows
 * from the stub's activation answer for that id.
 */
package unnamed

import android.provider.Settings
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SuperTVAppTest : ScreenTestBase() {
    /**
     * The device id is written into Settings.Secure.ANDROID_ID, and it selects the stub's answers.
     */
    private fun deviceId(id: String) =
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, id)

    @Test
    fun anUnknownDeviceStartsOnTheActivationScreen() {
        StubServer.start()
        deviceId("tv-nueva")
        val app = launch { SuperTVApp() }
        // The stub records each code it receives under the device id, so this waits for the first
        // send.
        app.waitUntil { StubServer.receivedCodes["tv-nueva"] != null }
        // last() takes the most recently received code, which is the one that must be on screen.
        app.waitForText(StubServer.receivedCodes.getValue("tv-nueva").last())
        assertTrue(app.hasText("Activación de Dispositivo"))
        // An unactivated device must not go on to load sections.
        assertFalse(app.hasText("Cargando secciones"))
    }

    @Test
    fun aSuspendedDeviceStartsOnTheSuspendedScreen() {
        StubServer.start()
        // The stub answers the devices.json entry for an id listed there as suspended or expired.
        deviceId("stub-suspended-device")
        val app = launch { SuperTVApp() }
        app.waitForText("Tu cuenta está suspendida.")
        assertTrue(app.hasText("Servicio Suspendido"))
        assertTrue(app.hasText("cliente_suspendido"))
    }
}
