package com.zalvatro.btv11

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Drives Compose content under Robolectric without Compose's ui-test (not served here): it reads
 * the semantics tree of the activity's compose view, clicks nodes and sends remote keys.
 * Robolectric's main looper is paused, so every action idles it afterwards.
 */
class ComposeHarness(val activity: Activity) {

    companion object {
        /** Launches a plain ComponentActivity showing [content]. */
        fun launch(content: @Composable () -> Unit): ComposeHarness {
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent(content = content)
            return ComposeHarness(activity).also { it.idle() }
        }
    }

    fun idle() {
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        // Compose lays out inner nodes when it draws, and Robolectric does not draw: lay out here,
        // so new nodes (a lazy list's items) are measured, composed and placed.
        root()?.measureAndLayoutForTest()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Moves the main looper's clock on, running the delayed work that falls due (delays, tickers). */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Idles until [condition] holds, letting background work (network, IO) run in real time. */
    fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; screen shows: ${texts()}" }
            Thread.sleep(50)
        }
    }

    fun waitForText(text: String, timeoutMillis: Long = 15_000) = waitUntil(timeoutMillis) { hasText(text) }

    /** The window that has the remote's keys: a showing dialog's, else the activity's. */
    private fun window() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: activity.window

    private fun root(view: View = window().decorView): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    /** Every semantics node, merged as a user or an accessibility service sees it. */
    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        root()?.let { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** True when some text on screen contains [text]. */
    fun hasText(text: String): Boolean = texts().any { it.contains(text) }

    fun node(text: String): SemanticsNode =
        nodes().lastOrNull { n -> n.texts().any { it.contains(text) } } ?: error("no \"$text\" in ${texts()}")

    /** Clicks the clickable node that shows [text]. */
    fun click(text: String) {
        val node = nodes().lastOrNull { n -> n.texts().any { it.contains(text) } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("nothing clickable shows \"$text\" in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Presses and releases a remote key; it goes to the focused composable, as a TV remote's does. */
    fun key(keyCode: Int) {
        val root = root() ?: error("no compose view")
        root.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode)))
        idle()
        root.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode)))
        idle()
    }

    /** Draws the window into a PNG (Robolectric's captureToImage waits for frames it never sends). */
    fun screenshot(file: File): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }
}
