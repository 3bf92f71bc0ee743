/*
 * Sets up the app's only screen: it styles the system bars for the running API level, starts the
 * update check, installs the Compose UI and keeps the window fullscreen with the screen on.
 * onCreate builds a style for the status bar and one for the navigation bar, evaluates each
 * detector against the decor view's resources, then picks a window setup by SDK_INT, applies the
 * styles and configures the window. Fullscreen is applied again in onResume and each time the
 * window regains focus. The updater is created in onCreate and stopped in onDestroy.
 */
package com.zalvatro.btv11

import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.zalvatro.btv11.utils.Actualizacion
import unnamed.Api29WindowSetup
import unnamed.Api30WindowSetup
import unnamed.ComposeContent
import unnamed.ContentLayout
import unnamed.DarkModeDetector
import unnamed.FullscreenWindowSetup
import unnamed.LegacyWindowSetup
import unnamed.SystemBarDefaults
import unnamed.SystemBarStyle
import unnamed.UpdateCallback
import unnamed.WindowSetup

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before checkVersion runs; onDestroy checks isInitialized so a destroy
     * before assignment does not throw.
     */
    lateinit var actualizador: Actualizacion

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen on
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val statusDetector = DarkModeDetector(14)
        val statusStyle = SystemBarStyle(
            scrim = 0,
            darkScrim = 0,
            detectDarkMode = statusDetector
        )

        val navLightScrim = SystemBarDefaults.LIGHT_SCRIM
        val navDarkScrim  = SystemBarDefaults.DARK_SCRIM
        val navDetector   = DarkModeDetector(14)
        val navStyle      = SystemBarStyle(navLightScrim, navDarkScrim, navDetector)

        // Each detector is evaluated once, here, and its result goes to applyBarStyles alongside
        // the style that holds the same detector.
        val isStatusDark = statusDetector.invoke(window.decorView.resources)
        val isNavigationDark = navDetector.invoke(window.decorView.resources)

        // Branches run from the highest SDK down, so each device gets the first setup it qualifies
        // for: on SDK 29 the first test fails and Api29WindowSetup is chosen, and anything below
        // 26 falls to LegacyWindowSetup.
        val windowSetup = when {
            android.os.Build.VERSION.SDK_INT >= 30 -> Api30WindowSetup(8)
            android.os.Build.VERSION.SDK_INT >= 29 -> Api29WindowSetup(8)
            android.os.Build.VERSION.SDK_INT >= 28 -> FullscreenWindowSetup(8)
            android.os.Build.VERSION.SDK_INT >= 26 -> WindowSetup(8)
            else -> LegacyWindowSetup(8)
        }

        windowSetup.applyBarStyles(statusStyle, navStyle, window, window.decorView, isStatusDark, isNavigationDark)
        windowSetup.configureWindow(window)

        actualizador = Actualizacion(this)
        // Must follow the assignment above, since reading an unassigned lateinit property throws
        // UninitializedPropertyAccessException.
        iniciarProcesoDeActualizacion()

        // If the content root's first child is already a ComposeView, that view is reused and only
        // its content is replaced.
        val existingView = window.decorView
            .findViewById<ViewGroup>(android.R.id.content)
            .getChildAt(0) as? ComposeView
        if (existingView != null) {
            existingView.setParentCompositionContext(null)
            existingView.setContent(ComposeContent.mainContent)
        } else {
            val root = ComposeView(this).apply {
                setParentCompositionContext(null)
                setContent(ComposeContent.mainContent)
            }
            val decor = window.decorView
            // A new ComposeView looks up its lifecycle, ViewModel store and saved-state owners
            // from the view tree, so the activity is set on the decor view wherever one is
            // missing, before setContentView attaches it.
            if (decor.findViewTreeLifecycleOwner() == null) decor.setViewTreeLifecycleOwner(this)
            if (decor.findViewTreeViewModelStoreOwner() == null) decor.setViewTreeViewModelStoreOwner(this)
            if (decor.findViewTreeSavedStateRegistryOwner() == null) decor.setViewTreeSavedStateRegistryOwner(this)
            setContentView(root, ContentLayout.defaultParams)
        }

        setupFullScreen()
    }

    private fun iniciarProcesoDeActualizacion() {
        actualizador.checkVersion(UpdateCallback(this))
    }

    /**
     * Lets content draw behind the system bars and hides both of them, and a swipe then shows them
     * only temporarily.
     */
    private fun setupFullScreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::actualizador.isInitialized) actualizador.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()
        setupFullScreen()
        // The keep-screen-on flag is added on every resume as well as in onCreate.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs only when focus is gained, not when it is lost.
        if (hasFocus) setupFullScreen()
    }
}
