package unnamed

import android.util.Log
import com.zalvatro.btv11.MainActivity

/** The result of a version check: whether the server has a newer version, and where its apk is. */
data class UpdateStatus(
    val isUpdateAvailable: Boolean,
    val currentVersion: String,
    val remoteVersion: String,
    val apkUrl: String = ""
)

/** Hands an available update to the activity's updater, which downloads and installs it. */
open class UpdateCallback(private val activity: MainActivity) {
    open fun onResult(status: UpdateStatus) {
        if (status.isUpdateAvailable) activity.actualizador.handleUpdateStatus(status)
    }

    open fun onError(message: String) {
        Log.w("UpdateCallback", message)
    }
}
