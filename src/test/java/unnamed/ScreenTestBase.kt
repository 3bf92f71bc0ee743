package unnamed

import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.zalvatro.btv11.ComposeHarness
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** Launches screens through the harness, with animations off, and disposes them after each test. */
open class ScreenTestBase {

    private val screens = mutableListOf<ComposeHarness>()

    // Spinners animate forever; with animations off the looper can go idle.
    @Before
    fun noAnimations() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.Global.putFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    fun launch(content: @Composable () -> Unit) = ComposeHarness.launch(content).also { screens += it }

    // Compose's main dispatcher stops for good when work it has posted is dropped by the looper's
    // reset between tests, so no screen may leave any: each is disposed and the looper idled.
    @After
    fun disposeScreens() = screens.forEach {
        (it.activity as ComponentActivity).setContent {}
        it.idle()
    }
}
