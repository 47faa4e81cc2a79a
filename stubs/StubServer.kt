// Shared base of the stand-in servers in stubs/ (test code, not part of the app): one OkHttp
// MockWebServer on 127.0.0.1 whose dispatcher is the stand-in, plus small JSON helpers.
package dev.qualatia.stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

abstract class StubServer {
    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = serve(request)
        }
    }

    /** Answers one request (called on the server's threads). */
    abstract fun serve(request: RecordedRequest): MockResponse

    /** Base URL of this stand-in, e.g. `http://127.0.0.1:40123`. */
    val origin: String get() = "http://127.0.0.1:${server.port}"

    internal fun listen(port: Int) = server.start(InetAddress.getByName("127.0.0.1"), port)

    fun shutdown() = server.shutdown()
}

/** Starts the stand-in; port 0 takes a free port, a fixed port suits a setting that is read only once. */
fun <T : StubServer> T.start(port: Int = 0): T = apply { listen(port) }

/** An error answer: [status] with a JSON [body] (by default `{"message": ...}`). */
class HttpError(val status: Int, message: String, val body: JSONObject = json("message" to message)) :
    Exception(message)

fun json(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (key, value) -> put(key, JSONObject.wrap(value)) } }

fun jsonResponse(status: Int, body: Any): MockResponse =
    MockResponse().setResponseCode(status).setHeader("content-type", "application/json").setBody(body.toString())

fun RecordedRequest.jsonBody(): JSONObject = body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }

/** Text of [key], or null when it is missing or JSON null. */
fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

fun JSONArray?.objects(): List<JSONObject> = this?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()

fun JSONArray?.strings(): List<String> = this?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()

internal fun newId(prefix: String) = prefix + java.util.UUID.randomUUID().toString().replace("-", "").take(12)

/** Now as fixed-width ISO-8601 UTC with milliseconds, so that timestamps also sort as text. */
internal fun isoNow(): String = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now())
