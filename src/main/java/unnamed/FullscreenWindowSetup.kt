/*
 * Window setup that hands the window's layout attributes to WindowUtils.adjustLayoutParams.
 */
package unnamed

import android.view.Window

open class FullscreenWindowSetup(mode: Int) : WindowSetup(mode) {
    override fun configureWindow(window: Window) {
        WindowUtils.adjustLayoutParams(window.attributes)
    }
}
