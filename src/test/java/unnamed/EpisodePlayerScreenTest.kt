package unnamed

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.zalvatro.btv11.ComposeHarness
import com.zalvatro.btv11.data.models.Episode
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * The episode player as AppKt opens it (the series' saved position as its start), playing an
 * episode's media from the stub. The stub's WAV plays far faster than real time under Robolectric
 * (its AudioTrack consumes at once), so where a start position counts the player's seeks are read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpisodePlayerScreenTest : ScreenTestBase() {
    // Each test has a series of its own: the store outlives a test, and a player left at its end
    // saves after it.
    private lateinit var series: Series
    private val episode = Episode("La mudanza", 1, 2, StubServer.start() + "media/204-1-2.wav", "")
    private val repository = WatchHistoryRepository(RuntimeEnvironment.getApplication())
    private var open by mutableStateOf(true)
    private val seeks = mutableListOf<Long>()

    private fun progress(check: (WatchHistoryRepository.SeriesProgress) -> Boolean) =
        runBlocking { withTimeout(10_000) { repository.getSeriesProgress(series.cve).first(check) } }

    /** Opens the player as AppKt's EpisodePlayerState branch does, the saved progress first stored. */
    private fun openPlayer(cve: String, saved: Long?): ComposeHarness {
        series = Series(cve = cve, tituloLatino = "Vecinos")
        if (saved != null) runBlocking { repository.saveSeriesProgress(series.cve, 1, 2, saved, 0) }
        return launch {
            if (open) {
                val seriesProgress by repository.getSeriesProgress(series.cve)
                    .collectAsState(WatchHistoryRepository.SeriesProgress())
                EpisodePlayerScreen(episode, series, saved != null, seriesProgress.position) { open = false }
            }
        }
    }

    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    private fun player(h: ComposeHarness): Player = views(h.activity.window.decorView).filterIsInstance<PlayerView>().first().player!!

    private fun recordSeeks(h: ComposeHarness) = player(h).addListener(object : Player.Listener {
        override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
        }
    })

    @Test fun savedProgressOffersResumeContinueStartsThereAndLeavingSaves() {
        val h = openPlayer("t1", saved = 10_800)
        h.waitForText("Has visto hasta 0:10 de 0:20")
        recordSeeks(h)
        // Continuar, then Back at once: the position is still the one Continuar sought (10.8 s,
        // which the saves every 5 seconds skip), and the prompt's window does not yet hide the
        // player's keys.
        h.node("Continuar (0:10)").config[SemanticsActions.OnClick].action!!()
        assertEquals(listOf(10_800L), seeks)
        val screen = views(h.activity.window.decorView).filterIsInstance<ViewRootForTest>().first()
        screen.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        h.idle()
        assertFalse(open)
        // The player knows the duration that the stored progress lacks.
        val saved = progress { it.duration > 0 }
        assertEquals(1 to 2, saved.seasonNumber to saved.episodeNumber)
        assertTrue(saved.position in 10_800L..15_000L)
    }

    @Test fun theRemotesCenterKeyAnswersTheResumePrompt() {
        val h = openPlayer("t4", saved = 10_800)
        h.waitForText("Has visto hasta")
        recordSeeks(h)
        h.key(KeyEvent.KEYCODE_DPAD_CENTER) // on "Continuar", which has the focus
        assertEquals(listOf(10_800L), seeks)
    }

    @Test fun restartClearsProgressAndStartsFromZero() {
        val h = openPlayer("t2", saved = 10_800)
        // Playing from 0 soon saves progress again, so the clearing is watched from before it.
        val cleared = CoroutineScope(Dispatchers.IO).async { progress { !it.hasProgress } }
        h.waitForText("Reiniciar desde el principio")
        recordSeeks(h)
        h.click("Reiniciar desde el principio")
        assertEquals(listOf(0L), seeks)
        runBlocking { cleared.await() }
    }

    @Test fun playbackMovesAndTracksPanelListsTracksAndClosesOnBack() {
        val h = openPlayer("t3", saved = null)
        h.waitUntil { player(h).currentPosition > 0 }
        h.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(h.hasText("Audio 1"))
        assertTrue(h.hasText("Cerrar"))
        h.key(KeyEvent.KEYCODE_BACK)
        assertFalse(h.hasText("Cerrar"))
        assertTrue(open)
    }
}
