/*
 * Gets a playable URL for a movie from a server and starts it on the player. A JSON request is
 * built from the movie's cve, device id, app version, package name and first video URL, then
 * AES-CBC encrypted, Base64-encoded and posted. The reply's payload is decrypted with the same
 * cipher, key and IV, and its secure_url is passed to playMovie. Failures that are Exceptions end
 * as a message in errorMsg, while coroutine cancellation is rethrown.
 */
package unnamed

import android.content.Context
import android.provider.Settings
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.google.gson.Gson
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import com.zalvatro.btv11.utils.UrlDecoder
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun fetchSecureVideo(
    context: Context,
    movie: Movie,
    player: ExoPlayer,
    autoPlay: Boolean,
    repository: WatchHistoryRepository,
    errorMsg: MutableState<String?>
) {
    try {
        // ANDROID_ID may be null and is then sent as "unknown"; a null versionName likewise
        // becomes "1.0".
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"

        val appId = context.packageName
        val fallbackUrl = movie.videos.firstOrNull()?.url ?: ""

        val payload = mapOf(
            "cve" to movie.cve,
            "type" to "movie",
            "device_id" to deviceId,
            "version" to versionName,
            "app_id" to appId,
            "fallback_url" to fallbackUrl
        )
        val jsonString = Gson().toJson(payload)

        // --- ENCRIPTACIÓN: AES-256-CBC ---
        val keyString = "REPLACE_WITH_32_BYTE_SECRET_KEY!"
        val ivString = "REPLACE_16B_IV__"

        // This one cipher is re-initialised below for decryption with the same key and IV, so the
        // server must encrypt its reply with that pair.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The AES variant follows the key's UTF-8 byte length (16, 24 or 32), and CBC needs a
        // 16-byte IV; any other length makes init throw into the outer catch.
        val secretKey = SecretKeySpec(keyString.toByteArray(Charsets.UTF_8), "AES")
        val ivSpec = IvParameterSpec(ivString.toByteArray(Charsets.UTF_8))

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        val encryptedBytes = cipher.doFinal(jsonString.toByteArray(Charsets.UTF_8))
        // Padding rounds up to whole 16-byte blocks, so a 100-byte JSON becomes 112 bytes and 152
        // Base64 characters; NO_WRAP keeps them on one line.
        val base64Payload = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)

        val requestBodyJson = JSONObject().apply { put("payload", base64Payload) }
        val body = requestBodyJson.toString().toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url(System.getProperty(UrlDecoder.SERVER_PROPERTY)?.let { UrlBuilder.join(it, "get_secure_video.php") }
                ?: "https://secure.example/api/get_secure_video.php")
            .post(body)
            .build()

        val response = OkHttpClient().newCall(request).execute()

        // ESCUDO 1: Leemos el cuerpo como texto primero
        val rawBody = response.body?.string()

        // A blank body also counts as a failure, so a 200 reply with an empty body shows "Error
        // HTTP 200".
        if (!response.isSuccessful || rawBody.isNullOrBlank()) {
            errorMsg.value = "Error HTTP ${response.code}"
            return
        }

        // ESCUDO 2: Bloque try-catch exclusivo para DESPUÉS de la petición web
        try {
            val encryptedResponse = JSONObject(rawBody)

            if (encryptedResponse.has("payload")) {
                val encryptedB64 = encryptedResponse.getString("payload")
                val encryptedBytesResp = Base64.decode(encryptedB64, Base64.DEFAULT)

                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
                val decryptedBytes = cipher.doFinal(encryptedBytesResp)
                val decryptedJsonString = String(decryptedBytes, Charsets.UTF_8)

                val finalDecryptedJson = JSONObject(decryptedJsonString)
                val secureUrl = finalDecryptedJson.optString("secure_url", "")

                if (secureUrl.isNotEmpty()) {
                    // ExoPlayer is to be used from the thread of its application looper, so
                    // playback starts on Main; an exception from playMovie is reported as an
                    // invalid response.
                    withContext(Dispatchers.Main) {
                        // Reproduce la URL segura en el hilo principal
                        playMovie(player, secureUrl, autoPlay, repository, movie)
                    }
                } else {
                    errorMsg.value = "La respuesta desencriptada no tiene secure_url"
                }

            } else if (encryptedResponse.has("error")) {
                errorMsg.value = encryptedResponse.getString("error")
            } else {
                errorMsg.value = "El servidor no devolvió payload"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (jsonEx: Exception) {
            // Malformed JSON, bad Base64, a failed decryption and playMovie failures all end here.
            errorMsg.value = "Respuesta inválida del servidor"
        }

    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // ESCUDO 3: Captura fallos emergentes sin cerrar el programa
        errorMsg.value = "Fallo de conexión"
    }
}
