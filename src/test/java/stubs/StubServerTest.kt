/*
 * Exercises the stub server's routes directly over HTTP with OkHttp, with no app code involved.
 * Each request goes through call, which sends a JSON POST when a body is given and a GET
 * otherwise, and returns the status with the raw bytes; json parses those bytes as an object.
 * crypt applies the AES/CBC/PKCS5 scheme the encrypted routes expect: a request is sent as
 * {"payload": Base64 ciphertext} and the answer's payload is decrypted the same way.
 * StubServer.start() supplies the base URL that every path is appended to. Some tests change the
 * server's shared fields and reset them in finally.
 */
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The server stand-in's own logic, over plain HTTP (the app's callers are tested elsewhere). */
class StubServerTest {
    private val base = StubServer.start()
    private val http = OkHttpClient()

    private fun call(path: String, body: String? = null): Pair<Int, ByteArray> {
        val req = Request.Builder().url(base + path)
        // Only a non-null body turns the builder into a POST with a JSON media type; otherwise it
        // stays a GET.
        body?.let { req.post(it.toRequestBody("application/json".toMediaType())) }
        // use closes the response once the code and bytes have been read.
        return http.newCall(req.build()).execute().use { it.code to it.body!!.bytes() }
    }

    private fun json(path: String, body: String? = null): JsonObject =
        JsonParser.parseString(String(call(path, body).second)).asJsonObject

    /**
     * Encryption returns the ciphertext as Base64, and decryption takes Base64 and returns the
     * plaintext. Key and IV are the strings' default-charset bytes, so AES needs a key of 16, 24
     * or 32 bytes and a 16-byte IV.
     */
    private fun crypt(key: String, iv: String, mode: Int, text: String): String {
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(mode, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        return if (mode == Cipher.ENCRYPT_MODE) Base64.getEncoder().encodeToString(c.doFinal(text.toByteArray()))
        else String(c.doFinal(Base64.getDecoder().decode(text)))
    }

    @Test
    fun sectionsAndPagingRouteByFileName() {
        // start() also publishes its base URL in the btv.server system property, which the app
        // side reads.
        assertEquals(base, System.getProperty("btv.server"))
        // Routing goes by file name alone, so the leading directories are ignored.
        val sections = json("any/dir/get_sections2.php")["sections"].asJsonArray.map { it.asJsonObject }
        val api = sections.first { it["type"].asString == "movies" }["api"].asString
        // api already carries a query string, so the page is appended with &. Page 2 holds one
        // category, cve 10, with movies 104 and 105 out of a total of 5.
        val page2 = json("x/$api&pagina=2")["categorias"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("10"), page2.map { it["cve"].asString })
        assertEquals(listOf("104", "105"), page2[0]["contenido"].asJsonArray.map { it.asJsonObject["cve"].asString })
        assertEquals(5, page2[0]["total"].asInt)
        // A page past the end gives an empty list, not an error.
        assertEquals(0, json("$api&pagina=3")["categorias"].asJsonArray.size())
    }

    @Test
    fun searchMatchesTitlesCaseInsensitively() {
        // The capitalised query still matches, and the expected order puts movies before the
        // series.
        val hit = json("buscar.php?query=NOCHE")
        assertEquals(1, hit["status"].asInt)
        assertEquals(listOf("movie:102", "movie:110", "series:201"),
            hit["results"].asJsonArray.map { it.asJsonObject.let { r -> r["type"].asString + ":" + r["id"].asInt } })
        val miss = json("buscar.php?query=zzz")
        // A miss answers status 0 with a description, not an empty result list.
        assertEquals(0, miss["status"].asInt)
        assertTrue(miss["status_description"].asString.isNotEmpty())
    }

    @Test
    fun episodesRoundTripThroughTheAesPayload() {
        val (k, iv) = "YOUR_AES_KEY_PLACEHOLDER_32BYTES" to "IV_PLACEHOLDER16"
        val payload = crypt(k, iv, Cipher.ENCRYPT_MODE, """{"cve_serie":"201"}""")
        // The answer comes back wrapped the same way and is decrypted with the same key and IV.
        val answer = json("temporada2.php", """{"payload":"$payload"}""")["payload"].asString
        val eps = JsonParser.parseString(crypt(k, iv, Cipher.DECRYPT_MODE, answer)).asJsonObject
        assertEquals(3, eps["count"].asInt)
        // Episode URLs point back at the stub's base, so media requests stay local.
        assertTrue(eps["data"].asJsonArray[0].asJsonObject["url_video"].asString.startsWith(base))
    }

    @Test
    fun secureVideoKnownAndUnknownMovie() {
        val (k, iv) = "REPLACE_WITH_32_BYTE_SECRET_KEY!" to "REPLACE_16B_IV__"
        fun ask(cve: String) = json("api/get_secure_video.php",
            """{"payload":"${crypt(k, iv, Cipher.ENCRYPT_MODE, """{"cve":"$cve","type":"movie"}""")}"}""")
        val url = JsonParser.parseString(crypt(k, iv, Cipher.DECRYPT_MODE, ask("101")["payload"].asString))
            .asJsonObject["secure_url"].asString
        // removePrefix turns the absolute URL into a path that call can append. RIFF is the WAV
        // container's header.
        val media = call(url.removePrefix(base))
        assertEquals(200, media.first)
        assertEquals("RIFF", String(media.second, 0, 4))
        // An unknown cve answers with a plain error field instead of an encrypted payload.
        assertTrue(ask("999").has("error"))
    }

    @Test
    fun activationIsNeverActiveAndCodesAreRecorded() {
        assertEquals("inactive", json("check_activation.php?device_id=some-tv")["status"].asString)
        val suspended = json("check_activation.php?device_id=stub-suspended-device")
        assertEquals("suspended", suspended["status"].asString)
        assertEquals("cliente_suspendido", suspended["usuario"].asString)
        assertTrue(json("send_code.php", """{"device_id":"some-tv","code":"ABC123"}""")["success"].asBoolean)
        // send_code keeps each device's codes in receivedCodes, and check_activation records every
        // device id it sees in checkedDevices. The screen tests read both.
        assertEquals(listOf("ABC123"), StubServer.receivedCodes["some-tv"])
        assertTrue(StubServer.checkedDevices.contains("stub-suspended-device"))
    }

    @Test
    fun checkVersionAnswersTheSetVersionAndServesTheApk() {
        // version is shared server state, so finally resets it to null for later tests.
        StubServer.version = "9.5"
        try {
            val v = json("check_version.php")
            assertEquals("9.5", v["version"].asString)
            assertEquals(200, call(v["apk_url"].asString.removePrefix(base)).first)
        } finally {
            StubServer.version = null
        }
    }
}
