/*
 * Asks the activation server whether a device id is activated, and posts a code for a device. Both
 * calls use a plain OkHttp client on the IO dispatcher. checkActivationStatus sends a GET with
 * device_id as a query parameter and reads the JSON reply into ActivationStatus with Gson.
 * sendActivationCode posts device_id and code as a JSON body and closes the reply unread. Each
 * call catches every exception, so neither throws to its caller.
 */
package com.zalvatro.btv11.data.repository

import com.google.gson.Gson
import com.zalvatro.btv11.data.api.RetrofitInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import unnamed.UrlBuilder

/** Activation requests to the server at RetrofitInstance.API_BASE_URL. */
class ActivationRepository {

    /**
     * One client per repository instance, shared by both calls.
     */
    private val client = OkHttpClient()

    suspend fun checkActivationStatus(deviceId: String): ActivationStatus = withContext(Dispatchers.IO) {
        try {
            // toHttpUrl throws on a malformed joined URL, which lands in the catch below;
            // addQueryParameter encodes the id.
            val url = UrlBuilder.join(RetrofitInstance.API_BASE_URL, "check_activation.php").toHttpUrl()
                .newBuilder().addQueryParameter("device_id", deviceId).build()
            // The HTTP status is not checked, so an error page's body still reaches Gson; use
            // closes the response, and a missing body gives null.
            val body = client.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() }
            // Gson returns null for a null or empty body, which falls back to status "inactive"
            // with an error; malformed JSON throws into the catch.
            Gson().fromJson(body, ActivationStatus::class.java) ?: ActivationStatus(error = "Respuesta vacía")
        } catch (e: Exception) {
            // An unreachable server or an unreadable answer leaves the device not activated.
            ActivationStatus(status = "inactive", error = e.message)
        }
    }

    suspend fun sendActivationCode(deviceId: String, code: String) = withContext(Dispatchers.IO) {
        try {
            // E.g. {"device_id":"abc","code":"X7K2MP"} sent as application/json.
            val body = JSONObject().put("device_id", deviceId).put("code", code).toString()
                .toRequestBody("application/json".toMediaType())
            val url = UrlBuilder.join(RetrofitInstance.API_BASE_URL, "send_code.php")
            // execute blocks this IO thread until the server answers.
            client.newCall(Request.Builder().url(url).post(body).build()).execute().close()
        } catch (e: Exception) {
            // The code is sent again with the next one, two minutes on.
        }
    }
}
