package com.zalvatro.btv11

import org.junit.Test
import unnamed.ScreenTestBase
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer
import java.io.File

/**
 * The app's start (README): MainActivity under Robolectric on a 1280 x 720 TV, pointed at the
 * stand-in server, and a screenshot of what it shows. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class StartApp : ScreenTestBase() {
    @Test
    fun start() {
        println("server: " + StubServer.start())
        val harness = ComposeHarness(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        harness.waitUntil { StubServer.receivedCodes.isNotEmpty() }
        harness.advance(1_000)
        println("shows: " + harness.texts())
        val file = File("target/screenshots/start.png")
        harness.screenshot(file)
        println("screenshot: " + file.absolutePath)
    }
}
