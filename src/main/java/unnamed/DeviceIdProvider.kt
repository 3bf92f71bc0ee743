package unnamed

import android.content.Context
import android.provider.Settings

/** The id the server knows this device by: its ANDROID_ID, as the secure-video request sends it. */
object DeviceIdProvider {
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
}
