/*
 * Starts MainActivity against the stub server and checks three things: its content view is a
 * ComposeView, the window keeps the screen on, and an unactivated device reaches the activation
 * screen.
 */
package com.zalvatro.btv11

import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.ScreenTestBase
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ScreenTestBase() {
    @Test
    fun startsWithTheAppAsContentAndTheScreenKeptOn() {
        StubServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(content is ComposeView)
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so a nonzero masked value means the
        // flag is set.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // SuperTVApp is what shows: an unactivated device lands on the activation screen
        val harness = ComposeHarness(activity)
        harness.waitForText("Activación de Dispositivo")
    }
}
