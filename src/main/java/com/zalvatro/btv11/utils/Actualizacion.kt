/*
 * Checks a server for a newer app version, downloads the APK with the system DownloadManager into
 * the app's external downloads folder, and opens the package installer for it. handleUpdateStatus
 * starts monitoring, which registers a download-complete receiver, runs one check at once and then
 * repeats it every 30 minutes on the main handler. Each check fetches JSON on an IO coroutine, and
 * enqueueDownload keeps the download id in a field and the version in shared preferences. The
 * receiver matches that id and installs update_<version>.apk. checkVersion is a separate one-shot
 * check that reports to a callback on the main thread, and stopMonitoring undoes the receiver and
 * the polling.
 */
package com.zalvatro.btv11.utils

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import unnamed.UpdateCallback
import unnamed.UpdateStatus
import unnamed.UrlBuilder
import unnamed.VersionProvider

class Actualizacion(private val context: Context) {
    private val logTag = "Actualizacion"
    /**
     * 30 * 60 * 1000 = 1,800,000 ms between polls.
     */
    private val checkIntervalMillis = 30 * 60 * 1000L // 30 minutos
    /**
     * Bound to the main looper, so pollTask runs on the main thread; checkForUpdate moves its
     * network work to IO itself.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val httpClient = OkHttpClient()
    /**
     * Id of the most recently enqueued download, 0 until the first enqueue; the receiver ignores
     * completions with any other id.
     */
    private var downloadId: Long = 0
    /**
     * Makes startMonitoring and stopMonitoring no-ops when repeated, and tells handleUpdateStatus
     * whether monitoring was already running.
     */
    private var receiverRegistered = false

    /**
     * Returns null when nothing was saved; otherwise the version whose APK was last enqueued,
     * which also names the file update_<version>.apk.
     */
    private fun getSavedVersionId(): String? {
        val prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        return prefs.getString("downloaded_version_id", null)
    }

    private fun saveVersionId(versionId: String) {
        val prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        prefs.edit().putString("downloaded_version_id", versionId).apply()
    }

    // Compara versiones numéricas separadas por puntos; una parte que falta cuenta como 0.
    private fun compareVersions(a: String, b: String): Int {
        // Non-numeric parts become 0, so "2.x" reads as [2, 0] and an empty string as [0].
        val pa = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            // getOrElse pads the shorter list with zeros: "1.10" vs "1.9" compares 10 with 9 and
            // returns positive, while "1.2" vs "1.2.0" returns 0.
            val diff = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    private fun buildCheckUrl(): String {
        val base = UrlDecoder.baseUrl
        // Both checkForUpdate and checkVersion request this same URL.
        return UrlBuilder.join(base, "check_version.php")
    }

    // Receptor de descarga
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            // The extra defaults to -1 when absent, and id is null when there is no intent.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (id != null && id == downloadId) {
                val versionId = getSavedVersionId()
                if (versionId != null) {
                    // Rebuilds the same path that enqueueDownload gave the download manager, using
                    // the saved version id.
                    val file = File(receiverContext?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_${versionId}.apk")
                    if (file.exists()) {
                        installApk(file)
                    }
                }
            }
        }
    }

    // Monitoreo / check periódico
    private val pollTask = object : Runnable {
        // Reposts itself after each run, so checks repeat until stopMonitoring removes the
        // callback.
        override fun run() {
            checkForUpdate()
            handler.postDelayed(this, checkIntervalMillis)
        }
    }

    private fun checkForUpdate() {
        // A fresh IO scope per call keeps the blocking execute() off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = buildCheckUrl()
                val request = Request.Builder().url(url).build()
                // use closes the response body once the block ends.
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string().orEmpty()
                        if (body.isNotEmpty()) {
                            val json = JSONObject(body)
                            // optString yields "" when a key is missing; "" parses as [0], which
                            // is never greater than a current version like "1.0".
                            val remoteVersion = json.optString("version")
                            val apkUrl = json.optString("apk_url")
                            val currentVersion = VersionProvider.getCurrentVersion(context)

                            // Comparar versiones parte por parte ("1.10" es mayor que "1.9")
                            if (compareVersions(remoteVersion, currentVersion) > 0) {
                                // Verificar si ya descargamos esta versión
                                val downloadedVersion = getSavedVersionId()
                                // The saved id matching the remote version means this version was
                                // enqueued before, so an existing file is installed directly
                                // instead of downloading again.
                                if (downloadedVersion == remoteVersion) {
                                    // Ya descargada, verificar si el archivo existe
                                    val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_${remoteVersion}.apk")
                                    if (file.exists()) {
                                        installApk(file)
                                    } else {
                                        enqueueDownload(apkUrl, remoteVersion)
                                    }
                                } else {
                                    // Descargar nueva versión
                                    withContext(Dispatchers.Main) {
                                        Toast.makeText(context, "Descargando actualización...", Toast.LENGTH_SHORT).show()
                                    }
                                    // Only below Android Q is the write permission needed; when it
                                    // is missing, and the context is an Activity, it is requested
                                    // and nothing is downloaded this cycle, so a later poll
                                    // enqueues it.
                                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                        (context as? Activity)?.let { activity ->
                                            ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                                        }
                                    } else {
                                        enqueueDownload(apkUrl, remoteVersion)
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // La verificación falló; se reintenta en el siguiente ciclo
            }
        }
    }

    // Método para verificar versión con callback
    fun checkVersion(callback: UpdateCallback) {
        // Every outcome reaches the callback once on the main thread: onResult, or onError for an
        // empty body, a non-success code, or any exception, JSON parse errors included.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val currentVersion = VersionProvider.getCurrentVersion(context)
                val url = buildCheckUrl()
                val request = Request.Builder().url(url).build()
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string().orEmpty()
                        if (body.isNotEmpty()) {
                            val json = JSONObject(body)
                            val remoteVersion = json.optString("version")
                            val apkUrl = json.optString("apk_url")

                            // For remote "1.10" and current "1.9" this reports an update with the
                            // APK URL; otherwise the URL is not passed.
                            val result = if (compareVersions(remoteVersion, currentVersion) > 0) {
                                UpdateStatus(true, currentVersion, remoteVersion, apkUrl)
                            } else {
                                UpdateStatus(false, currentVersion, remoteVersion)
                            }

                            withContext(Dispatchers.Main) {
                                callback.onResult(result)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                callback.onError("Respuesta vacía")
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            callback.onError("Error HTTP: ${response.code}")
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError("Error: ${e.message}")
                }
            }
        }
    }

    // Método para procesar el resultado de la verificación de actualización
    fun handleUpdateStatus(updateStatus: UpdateStatus) {
        if (updateStatus.isUpdateAvailable) {
            // Hay una actualización disponible
            val alreadyMonitoring = receiverRegistered
            startMonitoring()
            // Forzar una verificación inmediata; la primera vez ya la hace startMonitoring, y una
            // segunda a la vez podría encolar la descarga dos veces.
            if (alreadyMonitoring) checkForUpdate()
        }
    }

    private fun enqueueDownload(apkUrl: String, versionId: String) {
        // The download manager does the transfer and sends ACTION_DOWNLOAD_COMPLETE to the
        // receiver registered in startMonitoring.
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(apkUrl)
        val request = DownloadManager.Request(uri).apply {
            setTitle("Actualización BTV")
            setDescription("Descargando nueva versión")
            setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "update_${versionId}.apk")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        }
        // Overwrites any earlier id, so only the latest enqueued download triggers an install.
        downloadId = dm.enqueue(request)
        // Saved after enqueueing so the receiver and later checks can find the file by version
        // name.
        saveVersionId(versionId)
    }

    private fun installApk(file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without permission to install packages the user is sent to the settings screen and
            // nothing is installed now; a later poll finds the saved file and calls this again.
            if (!context.packageManager.canRequestPackageInstalls()) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = "package:${context.packageName}".toUri()
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // NEW_TASK is needed because the context may not be an Activity.
                context.startActivity(intent)
                return
            }
        }
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content URI without holding storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            context.startActivity(installIntent)
        } catch (e: ActivityNotFoundException) {
            // No hay actividad para instalar el APK
        }
    }

    private fun startMonitoring() {
        if (receiverRegistered) return
        receiverRegistered = true
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From API 34 a receiver registered at runtime must declare whether it is exported.
        if (Build.VERSION.SDK_INT >= 34) {
            // The download manager's broadcasts come from outside the app, so the receiver is exported.
            ContextCompat.registerReceiver(
                context.applicationContext,
                downloadReceiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            context.applicationContext.registerReceiver(downloadReceiver, filter)
        }
        // Iniciar primera verificación inmediata:
        checkForUpdate()
        // The first delayed run comes one interval later, since a check has just been launched.
        handler.postDelayed(pollTask, checkIntervalMillis)
    }

    fun stopMonitoring() {
        if (!receiverRegistered) return
        receiverRegistered = false
        try {
            // Uses the same application context that registerReceiver used.
            context.applicationContext.unregisterReceiver(downloadReceiver)
        } catch (e: Exception) {
            // Ya estaba desregistrado
        }
        // Stops future polls only; a check coroutine already launched still completes.
        handler.removeCallbacks(pollTask)
    }
}
