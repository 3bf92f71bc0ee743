package com.zalvatro.btv11.player

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.zalvatro.btv11.ComposeHarness
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.VideoPlayerScreen

/**
 * The movie player against the stub: secure URL, seeks, saved progress, resume and restart, error.
 * Robolectric's AudioTrack takes PCM as fast as it comes, so the stub's 20 s WAV runs to its end at
 * once; where playback starts is read from the seeks the player reports.
 */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerScreenTest {
    private var open by mutableStateOf<Boolean?>(null) // the startAutoplay of the open player; null: left
    private var opened by mutableIntStateOf(0)
    private val seeks = mutableListOf<Long>()

    private fun host(movie: Movie) = ComposeHarness.launch {
        open?.let { autoplay -> key(opened) { VideoPlayerScreen(movie, autoplay) { open = null } } }
    }

    private fun ComposeHarness.player(): Player? {
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)?.player
    }

    /** Opens the player, records its seeks from before the secure URL is handed to it, and plays it to the end. */
    private fun ComposeHarness.play(startAutoplay: Boolean): Player {
        open = startAutoplay
        opened++
        var player: Player? = null
        repeat(10_000) { if (player == null) { shadowOf(Looper.getMainLooper()).runOneTask(); player = player() } }
        player!!
        seeks.clear()
        player.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
            }
        })
        waitUntil { advance(100); player.playbackState == Player.STATE_ENDED }
        return player
    }

    @Test
    fun playsSecureUrlSeeksSavesAndResumes() {
        val base = stubs.StubServer.start()
        val repo = WatchHistoryRepository(RuntimeEnvironment.getApplication())
        runBlocking { repo.clearMovieProgress("102") }
        val h = host(Movie(cve = "102", tituloLatino = "La Noche Larga"))

        val player = h.play(false)
        assertEquals("${base}media/102.wav", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(20_000, player.duration)
        assertEquals(listOf<Long>(), seeks)

        // Held still so that the seeks can be read. Left and Right seek 10 s, clamped at 0.
        player.playWhenReady = false
        listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)
            .forEach { h.key(it) }
        assertEquals(listOf(10_000L, 0L, 0L, 10_000L), seeks)

        // Down opens the tracks panel; Back closes it and stays in the player.
        h.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(h.hasText("Audio y Subtítulos") && h.hasText("Audio 1") && h.hasText("Sin subtítulos"))
        h.key(KeyEvent.KEYCODE_BACK)
        assertFalse(h.hasText("Audio y Subtítulos"))
        assertEquals(false, open)

        // Back leaves, and the position is saved as it leaves (the 3 s ticks may have saved it before).
        val leftAt = System.currentTimeMillis()
        h.key(KeyEvent.KEYCODE_BACK)
        assertEquals(null, open)
        h.waitUntil { runBlocking { repo.getMovieProgress("102").first() }.lastWatchedAt >= leftAt }
        val saved = runBlocking { repo.getMovieProgress("102").first() }
        assertEquals(10_000L to 20_000L, saved.position to saved.duration)

        // "Continuar" starts there, "Volver a empezar" from 0.
        h.play(false)
        assertEquals(listOf(10_000L), seeks)
        h.key(KeyEvent.KEYCODE_BACK)
        h.play(true)
        assertEquals(listOf<Long>(), seeks)
        h.key(KeyEvent.KEYCODE_BACK)
        h.idle()
    }

    @Test
    fun unknownMovieShowsTheServersError() {
        stubs.StubServer.start()
        val h = host(Movie(cve = "999"))
        open = false
        h.waitForText("Video no disponible para cve 999")
        h.key(KeyEvent.KEYCODE_ENTER)
        assertEquals(null, open)
    }
}
