package unnamed

import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object WindowHelper {
    fun setFitsSystemWindows(window: Window, fits: Boolean) = WindowCompat.setDecorFitsSystemWindows(window, fits)
}

/** The insets controller of a window's decor view. */
class InsetsHelper(val view: View)

/** Hides the system bars of a window; they come back for a while on a swipe. */
abstract class Decoder(val window: Window, val insets: InsetsHelper, val mode: Int) {
    protected val controller: WindowInsetsControllerCompat
        get() = WindowInsetsControllerCompat(window, insets.view)

    open fun hideSystemBars() = controller.hide(WindowInsetsCompat.Type.systemBars())

    open fun setBehavior() {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

class Api26Decoder(window: Window, insets: InsetsHelper, mode: Int) : Decoder(window, insets, mode)

class Api30Decoder(window: Window, insets: InsetsHelper, mode: Int) : Decoder(window, insets, mode)

class Api35Decoder(window: Window, insets: InsetsHelper, mode: Int) : Decoder(window, insets, mode)
