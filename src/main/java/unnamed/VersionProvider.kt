/*
 * Reads versionName from the installed package's info through the PackageManager, and gives an
 * empty string when it is null.
 */
package unnamed

import android.content.Context

/** The app's version, the manifest's versionName. */
object VersionProvider {
    fun getCurrentVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun versionName(context: Context): String = getCurrentVersion(context)
}
