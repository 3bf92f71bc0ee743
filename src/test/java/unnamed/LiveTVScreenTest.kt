/*
 * Exercises the live TV screen under Robolectric against the stub's canales.php channel list. It
 * covers categories and channels, ExoPlayer playback, the reconnect loop and Back handling. Nearly
 * every wait goes through settle, which advances the harness clock in steps and polls a condition
 * for up to 30 s. This is needed because loading, animations and player work only progress as the
 * clock moves. player() walks the activity's view tree to the PlayerView, so tests can read its
 * media item and state.
 */
package unnamed

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.zalvatro.btv11.ComposeHarness
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** Live TV against the stub's canales.php; its "Canal Caído" stream answers 404. */
@RunWith(RobolectricTestRunner::class)
class LiveTVScreenTest : ScreenTestBase() {

    @Before
    fun server() {
        StubServer.start()
    }

    /**
     * The screen's leave callback sets this. Only the confirmed exit may set it.
     */
    private var left = false

    private fun launch() = launch { LiveTVScreen("TV en vivo", "canales.php", { left = true }) }

    /** Moves the clock on in steps (animations, frames, ExoPlayer's work) until [condition] holds. */
    private fun ComposeHarness.settle(step: Long = 50, condition: () -> Boolean) =
        waitUntil(30_000) { advance(step); condition() }

    /**
     * Returns null while no PlayerView exists, so the conditions use safe calls.
     */
    private fun ComposeHarness.player(): Player? {
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)?.player
    }

    @Test
    fun showsCategoriesAndChannelsEnterPlaysAndRightSwitchesCategory() {
        val h = launch()
        // The now and next lines come from the first channel's programme, so seeing them means the
        // data has loaded.
        h.settle { h.hasText("Ahora: Noticiero central") }
        assertTrue(h.hasText("Noticias") && h.hasText("Deportes") && h.hasText("Después: Clima"))

        h.key(KeyEvent.KEYCODE_DPAD_DOWN)
        h.key(KeyEvent.KEYCODE_ENTER)
        h.settle {
            val player = h.player()
            // The item's URI alone does not show the stream loaded, so STATE_READY is required as
            // well.
            player?.currentMediaItem?.localConfiguration?.uri.toString().endsWith("media/infohoy.wav") &&
                player?.playbackState == Player.STATE_READY
        }

        h.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        h.settle { h.hasText("Gol TV") }
        // Right replaces the channel list with the next category's channels.
        assertFalse(h.hasText("Canal 24"))
    }

    @Test
    fun failingStreamShowsReconnectingRetriesThenGivesUp() {
        val h = launch()
        h.settle { h.hasText("Canal 24") }
        // Right goes to the second category, and Down goes to its failing channel.
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        h.key(KeyEvent.KEYCODE_DPAD_DOWN)
        h.key(KeyEvent.KEYCODE_ENTER)
        // One-second steps let the retry delays pass quickly. The counter shows the attempt number
        // out of 5.
        h.settle(1000) { h.hasText("Reconectando... (1/5)") }
        // A second attempt means the restart ran and the stream failed again.
        h.settle(1000) { h.hasText("Reconectando... (2/5)") }
        // Once the retries run out, the screen shows the failure instead of reconnecting.
        h.settle(1000) { h.hasText("Canal no disponible") }
    }

    @Test
    fun backLeavesExpandedModeThenAsksBeforeLeaving() {
        val h = launch()
        h.settle { h.hasText("Info Hoy") }
        // Down past the last channel reaches the controls bar; Enter there expands the player.
        h.key(KeyEvent.KEYCODE_DPAD_DOWN)
        h.key(KeyEvent.KEYCODE_DPAD_DOWN)
        h.settle { h.hasText("Pantalla completa") }
        h.key(KeyEvent.KEYCODE_ENTER)
        // Expanded mode hides the category list. Back restores it.
        h.settle { !h.hasText("Noticias") }
        h.key(KeyEvent.KEYCODE_BACK)
        h.settle { h.hasText("Noticias") }

        // With the lists back, Back asks for confirmation before leaving.
        h.key(KeyEvent.KEYCODE_BACK)
        h.settle { h.hasText("¿Salir de TV en Vivo?") }
        h.click("Cancelar")
        h.settle { !h.hasText("¿Salir de TV en Vivo?") }
        assertFalse(left)
        h.key(KeyEvent.KEYCODE_BACK)
        h.settle { h.hasText("¿Salir de TV en Vivo?") }
        h.click("Salir")
        assertTrue(left)
    }
}
