// Stand-in for the app's server (content API, secure video, licence/activation, version check,
// posters and media). Not part of the app: tests and the start command run it in-process.
// See stubs/README.md for the endpoints and the activation contract.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

object StubServer {
    /** Key and IV that EpisodesViewModel uses for temporada2.php. */
    private val EPISODES_KEY = "YOUR_AES_KEY_PLACEHOLDER_32BYTES" to "IV_PLACEHOLDER16"
    /** Key and IV that SecureVideoFetcher uses for get_secure_video.php. */
    private val SECURE_VIDEO_KEY = "REPLACE_WITH_32_BYTE_SECRET_KEY!" to "REPLACE_16B_IV__"

    /** Version check_version.php answers; null answers the one in data/version.json. */
    @Volatile var version: String? = null
    /** How long a catalogue page after the first takes to answer, as a slow network's would. */
    @Volatile var laterPageDelayMillis = 0L
    /** Activation codes received by send_code.php, by device id, in order. */
    val receivedCodes = ConcurrentHashMap<String, MutableList<String>>()
    /** Device ids asked about by check_activation.php, in order (one entry per check). */
    val checkedDevices = CopyOnWriteArrayList<String>()

    private var server: HttpServer? = null
    private var base = ""
    private val gson = Gson()
    private val dataDir = File(System.getProperty("btv.stub.data") ?: "stubs/data")
    private val wav: ByteArray by lazy { makeWav() }

    @Synchronized
    fun start(): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            s.start()
            base = "http://127.0.0.1:${s.address.port}/"
            server = s
        }
        System.setProperty("btv.server", base)
        return base
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty("btv.server")
    }

    // Routes by the endpoint's file name, whatever path stands before it.
    private fun handle(ex: HttpExchange) {
        val name = ex.requestURI.path.substringAfterLast('/')
        val p = params(ex)
        try {
            when {
                name == "get_sections2.php" -> json(ex, absolute(data("sections.json")))
                name == "peliculas.php" -> json(ex, catalogue("movies.json", "peliculas", p))
                name == "series.php" -> json(ex, catalogue("series.json", "series", p))
                name == "canales.php" -> json(ex, channels())
                name == "buscar.php" -> json(ex, search(p["query"].orEmpty()))
                name == "temporada2.php" -> json(ex, episodes(p))
                name == "get_secure_video.php" -> json(ex, secureVideo(p))
                name == "check_version.php" -> json(ex, checkVersion())
                name == "check_activation.php" -> json(ex, checkActivation(p["device_id"]))
                name == "send_code.php" -> sendCode(ex, p["device_id"], p["code"])
                name.endsWith(".png") -> send(ex, 200, "image/png", png(name))
                name.endsWith(".wav") -> send(ex, 200, "audio/wav", wav)
                name.endsWith(".apk") -> send(ex, 200, "application/vnd.android.package-archive", "stand-in apk".toByteArray())
                else -> json(ex, obj("error" to "not found: $name"), 404)
            }
        } catch (e: Exception) {
            json(ex, obj("error" to (e.message ?: e.toString())), 400)
        }
    }

    /** Query parameters merged with a form or JSON request body. */
    private fun params(ex: HttpExchange): Map<String, String> {
        val out = HashMap<String, String>()
        fun form(s: String?) = s?.split('&')?.filter { '=' in it }?.forEach {
            out[decode(it.substringBefore('='))] = decode(it.substringAfter('='))
        }
        form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        if (body.startsWith("{")) {
            JsonParser.parseString(body).asJsonObject.entrySet()
                .forEach { (k, v) -> if (!v.isJsonNull) out[k] = if (v.isJsonPrimitive) v.asString else v.toString() }
        } else form(body)
        return out
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun data(file: String) = JsonParser.parseString(File(dataDir, file).readText()).asJsonObject
        .apply { remove("_comment") }

    /** Turns the data's relative poster/media paths into absolute URLs on this server. */
    private fun absolute(e: JsonElement): JsonElement {
        when {
            e.isJsonArray -> e.asJsonArray.forEach { absolute(it) }
            e.isJsonObject -> for ((k, v) in e.asJsonObject.entrySet().toList()) {
                if (k in setOf("poster", "fondo", "logo_url", "url", "url_video", "apk_url") &&
                    v.isJsonPrimitive && !v.asString.startsWith("http")) e.asJsonObject.addProperty(k, base + v.asString)
                else absolute(v)
            }
        }
        return e
    }

    /** Movies or series of one catalogue (`cat`), page `pagina` of each category. */
    private fun catalogue(file: String, itemsKey: String, p: Map<String, String>): JsonObject {
        val d = data(file)
        val size = d["page_size"].asInt
        val page = p["pagina"]?.toIntOrNull() ?: 1
        if (page > 1) Thread.sleep(laterPageDelayMillis)
        val categories = JsonArray()
        d["categorias"].asJsonArray.map { it.asJsonObject }
            .filter { p["cat"] == null || it["catalogo"].asString == p["cat"] }
            .forEach { cat ->
                val items = d[itemsKey].asJsonArray.map { it.asJsonObject }
                    .filter { it["categoria"].asString == cat["cve"].asString }
                val slice = items.drop((page - 1) * size).take(size)
                if (slice.isNotEmpty()) categories.add(obj("cve" to cat["cve"].asString, "nombre" to cat["nombre"].asString,
                    "total" to items.size, "contenido" to JsonArray().apply { slice.forEach { add(listItem(it)) } }))
            }
        return absolute(obj("tipo" to itemsKey, "pagina" to page, "timestamp" to now(), "categorias" to categories)).asJsonObject
    }

    /** A catalogue entry as the app reads it: series get their season and episode counts. */
    private fun listItem(item: JsonObject): JsonObject = item.deepCopy().apply {
        remove("categoria")
        remove("episodios")?.asJsonArray?.let { eps ->
            addProperty("temporadas", eps.map { it.asJsonObject["temporada"].asInt }.distinct().size)
            addProperty("episodios_totales", eps.size())
        }
    }

    private fun channels() = absolute(data("channels.json").apply {
        addProperty("tipo", 3)
        addProperty("timestamp", now())
    })

    private fun search(query: String): JsonObject {
        val q = query.trim()
        val results = JsonArray()
        fun add(items: JsonArray, type: String, typeId: Int, typeName: String) = items.map { it.asJsonObject }
            .filter { q.isNotEmpty() && it["titulo_latino"].asString.contains(q, ignoreCase = true) }
            .forEach {
                results.add(obj("id" to it["cve"].asInt, "type" to type, "title" to it["titulo_latino"].asString,
                    "release_year" to it["anio"].asInt, "poster" to it["poster"].asString, "fondo" to it["fondo"].asString,
                    "clasificacion" to it["clasificacion"].asString, "pais" to it["pais"]?.asString,
                    "director" to it["director"].asString, "duracion" to it["duracion"]?.asString,
                    "reparto" to it["reparto"].asString, "sinopsis" to it["sinopsis"].asString,
                    "cve_cat_tipo_contenido" to typeId, "content_type_description" to typeName,
                    "url_video" to it["videos"]?.asJsonArray?.firstOrNull()?.asJsonObject?.get("url")?.asString))
            }
        add(data("movies.json")["peliculas"].asJsonArray, "movie", 1, "Película")
        add(data("series.json")["series"].asJsonArray, "series", 2, "Serie")
        val found = results.size() > 0
        return absolute(obj("status" to if (found) 1 else 0,
            "status_description" to if (found) "OK" else "No se encontraron resultados para \"$q\"",
            "query" to q, "count" to results.size(), "results" to results)).asJsonObject
    }

    /** temporada2.php: decrypts {cve_serie}, answers the encrypted EpisodesResponse. */
    private fun episodes(p: Map<String, String>): JsonObject {
        val req = JsonParser.parseString(crypt(EPISODES_KEY, Cipher.DECRYPT_MODE, p.getValue("payload"))).asJsonObject
        val cve = req["cve_serie"]?.asString
        val series = data("series.json")["series"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["cve"].asString == cve }
        val eps = series?.get("episodios")?.asJsonArray ?: JsonArray()
        val answer = absolute(obj("status" to if (series != null) 1 else 0, "count" to eps.size(), "data" to eps))
        return obj("payload" to crypt(EPISODES_KEY, Cipher.ENCRYPT_MODE, answer.toString()))
    }

    /** get_secure_video.php: decrypts {cve, ...}, answers {payload: {secure_url}} or {error}. */
    private fun secureVideo(p: Map<String, String>): JsonObject {
        val req = JsonParser.parseString(crypt(SECURE_VIDEO_KEY, Cipher.DECRYPT_MODE, p.getValue("payload"))).asJsonObject
        val cve = req["cve"]?.asString
        val movie = data("movies.json")["peliculas"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["cve"].asString == cve }
        val url = movie?.get("videos")?.asJsonArray?.firstOrNull()?.asJsonObject?.get("url")?.asString
            ?: return obj("error" to "Video no disponible para cve $cve")
        val answer = obj("secure_url" to base + url)
        return obj("payload" to crypt(SECURE_VIDEO_KEY, Cipher.ENCRYPT_MODE, answer.toString()))
    }

    private fun checkVersion(): JsonElement = absolute(data("version.json").apply { version?.let { addProperty("version", it) } })

    /** The licence stand-in: never "active". Listed devices answer suspended/expired, others inactive. */
    private fun checkActivation(deviceId: String?): JsonObject {
        requireNotNull(deviceId) { "device_id requerido" }
        checkedDevices.add(deviceId)
        val listed = data("devices.json")["devices"].asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["device_id"].asString == deviceId && it["status"].asString in setOf("suspended", "expired") }
            ?: return obj("status" to "inactive", "usuario" to null, "mensaje" to "Dispositivo no activado",
                "fecha_vencimiento" to null, "pin" to null)
        return listed.deepCopy().apply { remove("device_id") }
    }

    private fun sendCode(ex: HttpExchange, deviceId: String?, code: String?) {
        if (deviceId.isNullOrBlank() || code.isNullOrBlank()) {
            return json(ex, obj("success" to false, "error" to "device_id y code requeridos"), 400)
        }
        receivedCodes.computeIfAbsent(deviceId) { CopyOnWriteArrayList() }.add(code)
        json(ex, obj("success" to true, "mensaje" to "Código recibido"))
    }

    private fun crypt(keyIv: Pair<String, String>, mode: Int, text: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(keyIv.first.toByteArray(), "AES"), IvParameterSpec(keyIv.second.toByteArray()))
        return if (mode == Cipher.ENCRYPT_MODE) Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
        else String(cipher.doFinal(Base64.getMimeDecoder().decode(text)))
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        for ((k, v) in pairs) add(k, if (v is JsonElement) v else gson.toJsonTree(v))
    }

    private fun now() = (System.currentTimeMillis() / 1000).toString()

    private fun json(ex: HttpExchange, body: JsonElement, code: Int = 200) =
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** A plain placeholder poster: one solid disc on a background, colours taken from the file name. */
    private fun png(name: String): ByteArray {
        val img = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val hue = (name.substringBefore('-').substringBefore('.').hashCode() and 0xff) / 255f
        g.color = Color.getHSBColor(hue, 0.5f, 0.3f)
        g.fillRect(0, 0, 60, 90)
        g.color = Color.getHSBColor(hue, 0.6f, 0.9f)
        g.fillOval(10, 25, 40, 40)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** A small media file ExoPlayer opens: 20 s of 8 kHz mono 16-bit PCM WAV (a quiet 440 Hz tone). */
    private fun makeWav(): ByteArray {
        val rate = 8000
        val samples = rate * 20
        return ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
            for (i in 0 until samples) putShort((2000 * Math.sin(2 * Math.PI * 440 * i / rate)).toInt().toShort())
        }.array()
    }
}
