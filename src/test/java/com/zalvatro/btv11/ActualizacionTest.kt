/*
 * Runs MainActivity under Robolectric against the stub server and checks its update flow. For a
 * newer remote version, the shadowed DownloadManager gets exactly one request, and the
 * download-complete broadcast then opens the unknown-sources settings. A remote "1.0" enqueues
 * nothing, a remote "1.0.1" reports an update, and an unreachable server reaches the callback's
 * onError. Each test sets StubServer.version before it starts the activity, and tearDown clears it
 * again.
 */
package com.zalvatro.btv11

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.zalvatro.btv11.utils.Actualizacion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.ScreenTestBase
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import unnamed.UpdateCallback
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActualizacionTest : ScreenTestBase() {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val downloads get() = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @After
    fun tearDown() {
        // Clears the remote version so that the next test does not inherit it.
        StubServer.version = null
    }

    private fun startActivity(): ComposeHarness {
        StubServer.start()
        return ComposeHarness(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    @Test
    fun newerVersionIsDownloadedOnceAndInstalledWhenTheDownloadCompletes() {
        StubServer.version = "99"
        val harness = startActivity()
        harness.waitUntil { downloads.requestCount > 0 }
        // After the first request appears, this pause leaves time for any second enqueue, so the
        // count below can catch a duplicate.
        Thread.sleep(500)
        harness.idle()
        assertEquals(1, downloads.requestCount)
        val request = downloads.getRequest(0)  // the shadow numbers downloads from 0
        // The apk's URL starts with the base URL held in the btv.server system property.
        assertTrue(shadowOf(request).uri.toString().startsWith(System.getProperty("btv.server")!!))

        // the download manager wrote the file and says so
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_99.apk").writeText("apk")
        // Id 0 is the shadow's number for the one request enqueued above.
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        harness.idle()
        // Robolectric's package manager lets no app install packages, so the unknown-sources settings open
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(harness.activity.application).nextStartedActivity.action)
    }

    @Test
    fun sameVersionEnqueuesNothing() {
        StubServer.version = "1.0"
        val harness = startActivity()
        var checked = false
        // Overriding onResult replaces the base hand-off to the activity's updater, so this
        // callback only records the result.
        Actualizacion(harness.activity).checkVersion(object : UpdateCallback(harness.activity as MainActivity) {
            override fun onResult(status: unnamed.UpdateStatus) {
                checked = true
                assertTrue(!status.isUpdateAvailable)
            }
        })
        harness.waitUntil { checked }
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun versionsCompareByTheirParts() {
        // A longer version that shares the "1.0" prefix with the value in the test above must
        // still count as an update.
        StubServer.version = "1.0.1"
        val harness = startActivity()
        var update: unnamed.UpdateStatus? = null
        Actualizacion(harness.activity).checkVersion(object : UpdateCallback(harness.activity as MainActivity) {
            override fun onResult(status: unnamed.UpdateStatus) {
                update = status
            }
        })
        harness.waitUntil { update != null }
        assertTrue(update!!.isUpdateAvailable)
    }

    @Test
    fun serverDownGivesTheCallbackItsError() {
        val harness = startActivity()
        // This is set after the activity has started, so only this check points at port 1 on the
        // loopback address, where it cannot connect.
        System.setProperty("btv.server", "http://127.0.0.1:1/")
        var error: String? = null
        try {
            Actualizacion(harness.activity).checkVersion(object : UpdateCallback(harness.activity as MainActivity) {
                override fun onError(message: String) {
                    error = message
                }
            })
            harness.waitUntil { error != null }
        } finally {
            StubServer.stop()
        }
        assertTrue(error!!.startsWith("Error"))
    }
}
