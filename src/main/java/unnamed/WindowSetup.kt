package unnamed

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Tells whether the resources are in night (dark) mode. */
class DarkModeDetector(val mode: Int) : (Resources) -> Boolean {
    override fun invoke(resources: Resources): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

/** The scrim of a system bar in light and in dark mode. */
class SystemBarStyle(val scrim: Int, val darkScrim: Int, val detectDarkMode: (Resources) -> Boolean)

object SystemBarDefaults {
    val LIGHT_SCRIM: Int = Color.argb(0xe6, 0xFF, 0xFF, 0xFF)
    val DARK_SCRIM: Int = Color.argb(0x80, 0x1b, 0x1b, 0x1b)
}

/** Lays the window out behind the system bars and colours the bars (API 26 to 28). */
open class WindowSetup(val mode: Int) {
    open fun applyBarStyles(
        statusStyle: SystemBarStyle,
        navStyle: SystemBarStyle,
        window: Window,
        view: View,
        isStatusDark: Boolean,
        isNavigationDark: Boolean
    ) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = if (isStatusDark) statusStyle.darkScrim else statusStyle.scrim
        window.navigationBarColor = if (isNavigationDark) navStyle.darkScrim else navStyle.scrim
        val controller = WindowInsetsControllerCompat(window, view)
        controller.isAppearanceLightStatusBars = !isStatusDark
        controller.isAppearanceLightNavigationBars = !isNavigationDark
    }

    open fun configureWindow(window: Window) {}
}

/** Below API 26 only the window's flags and bar colours are set. */
class LegacyWindowSetup(mode: Int) : WindowSetup(mode)

/** From API 29 the system adds no contrast scrim of its own. */
open class Api29WindowSetup(mode: Int) : FullscreenWindowSetup(mode) {
    override fun applyBarStyles(
        statusStyle: SystemBarStyle,
        navStyle: SystemBarStyle,
        window: Window,
        view: View,
        isStatusDark: Boolean,
        isNavigationDark: Boolean
    ) {
        super.applyBarStyles(statusStyle, navStyle, window, view, isStatusDark, isNavigationDark)
        if (Build.VERSION.SDK_INT >= 29) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = navStyle.scrim == Color.TRANSPARENT
        }
    }
}

class Api30WindowSetup(mode: Int) : Api29WindowSetup(mode) {
    override fun configureWindow(window: Window) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
    }
}

object WindowUtils {
    /** Lets the content reach into a display cutout along the short edges. */
    fun adjustLayoutParams(params: WindowManager.LayoutParams) {
        if (Build.VERSION.SDK_INT >= 28) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}
