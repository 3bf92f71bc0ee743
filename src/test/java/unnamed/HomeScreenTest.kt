/*
 * Tests the home menu, its exit dialog and the account screen under Robolectric on a 1600×900 dp
 * screen, against the stub server. HomeScreen's callbacks are wired through SwitchedFunction0 and
 * LambdaDispatcher, which receive selected. Navigation is therefore checked by casting selected to
 * the expected state: SubSectionsState, PinState or SettingsState. Before each test the device id
 * is set to stub-suspended-device, so the stub's account answers carry the cliente_suspendido
 * user. The exit dialog is searched separately, because it lives in its own window.
 */
package unnamed

import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import com.zalvatro.btv11.ComposeHarness
import com.zalvatro.btv11.viewmodel.ActivationUiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** Home and the account screen, behind the licence check, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1600dp-h900dp")
class HomeScreenTest : ScreenTestBase() {

    /**
     * Starts at HomeState. Callbacks replace it, and assertions read the new value.
     */
    private val selected = mutableStateOf<Any?>(HomeState)

    @Before
    fun setUp() {
        StubServer.start()
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "stub-suspended-device")
    }

    // As SuperTVApp shows HomeState; the account's PIN stands for an active account's.
    private fun home() = launch {
        HomeScreen(
            { SwitchedFunction0(selected, 14)() },
            { LambdaDispatcher(5, selected, mutableStateOf(ActivationUiState(userPin = "1234")))(it) }
        )
    }

    @Test
    fun homeListsTheServersSectionsWithTheClockAndOpensThem() {
        val screen = home()
        // Adultos comes from the server's section list, so seeing it means the sections have
        // loaded.
        screen.waitForText("Adultos")
        listOf("Películas", "Series", "TV en vivo", "Buscar", "Infantil").forEach { assertTrue(it, screen.hasText(it)) }
        // Today's date, in the same dd/MM/yyyy form the header clock uses.
        assertTrue(screen.hasText(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())))

        screen.click("Infantil")
        // Infantil has sub-sections, so it opens SubSectionsState instead of a catalogue.
        assertEquals(listOf("Películas infantiles", "Series infantiles"), (selected.value as SubSectionsState).sections.map { it.name })
        screen.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Right moves the focus from Infantil to Adultos, which asks for the PIN before opening.
        screen.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Adultos", (selected.value as PinState).sectionName)
        screen.key(KeyEvent.KEYCODE_DPAD_UP)
        // Up from the menu row reaches the account entry.
        assertEquals(SettingsState, selected.value)
    }

    @Test
    fun backAsksBeforeLeavingAndSalirFinishesTheActivity() {
        val screen = home()
        screen.key(KeyEvent.KEYCODE_BACK)
        // The first Back opens the exit dialog. Cancelar closes it and leaves the activity
        // running.
        clickInDialog(screen, "Cancelar")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(screen.activity.isFinishing)

        screen.key(KeyEvent.KEYCODE_BACK)
        // The second Back opens the dialog again. Salir finishes the activity.
        clickInDialog(screen, "Salir")
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun theAccountScreenShowsUserExpiryModelDeviceAndVersion() {
        // The screen is launched on its own. selected is set to SettingsState afterwards so that
        // the click's change back to HomeState can be seen.
        val screen = launch { SettingsScreen({ selected.value = HomeState }) }
        screen.waitForText("cliente_suspendido")
        // Expiry reads N/A, and only the start of the device id is matched.
        listOf("Usuario:", "Expira:", "N/A", "Dispositivo:", Build.MODEL, "Device ID:", "stub-suspended-d", "Version:", "1.0")
            .forEach { assertTrue(it, screen.hasText(it)) }
        selected.value = SettingsState
        screen.click("Ir al menú")
        assertEquals(HomeState, selected.value)
    }

    // The exit dialog is a window of its own, outside the activity's compose view.
    private fun clickInDialog(screen: ComposeHarness, text: String) {
        // Depth-first search of the dialog's views for the first compose root.
        fun composeRoot(view: View): ViewRootForTest? =
            view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::composeRoot)
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        val root = composeRoot(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // Walks the semantics tree in pre-order and takes the last node that both shows the text
        // and is clickable.
        val button = root.semanticsOwner.rootSemanticsNode.all().last {
            it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true &&
                it.config.getOrNull(SemanticsActions.OnClick) != null
        }
        button.config[SemanticsActions.OnClick].action!!.invoke()
        // Idling lets the dismissal or the finish take effect before the assertions run.
        screen.idle()
    }
}
