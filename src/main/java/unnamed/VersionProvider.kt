package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/** The app's version, the manifest's versionName. */
object VersionProvider {
    fun getCurrentVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun versionName(context: Context): String = getCurrentVersion(context)
}

object ReceiverRegistrar {
    /** The download manager's broadcasts come from outside the app, so the receiver is exported. */
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }
}
