/*
 * Drives HostApi through a fake HttpTransport that records every request and returns whatever
 * answer is currently set, so each test can check both the request that was built and how the
 * response is read.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HostApiTest {
    private val sent = mutableListOf<Triple<String, Map<String, String>, String?>>()
    private var answer = HttpExchange(200, "{}")
    private val api = HostApi(
        object : HttpTransport {
            override fun execute(method: String, url: String, headers: Map<String, String>, body: String?): HttpExchange {
                sent += Triple("$method $url", headers, body)
                return answer
            }
        },
    )
    private val origin = HostOrigin.parse("http://127.0.0.1:4100/")

    @Test
    fun aCallCarriesItsArgumentsAndReadsTheData() {
        // The second entry has no id and is dropped. A pinnedAt value gives pinned true, and
        // missing fields become empty strings.
        answer = HttpExchange(200, """{"data":[{"id":"c1","workspace_id":"w1","name":"Fix","pinnedAt":"2026"},{"title":"no id"}]}""")
        val list = api.listRecent(origin, "tok", sinceDays = 7)
        assertEquals(listOf(ConversationSummary("c1", "w1", "Fix", "", "", "", true)), list)
        val (request, headers, body) = sent.single()
        // Commands are sent as a POST to the call path that ends in the command name.
        assertEquals("POST http://127.0.0.1:4100/api/v1/call/conversation_list_recent", request)
        assertEquals("Bearer tok", headers["authorization"])
        val args = (JsonValue.parse(body!!) as JsonValue.Object).objOrNull("args")!!
        // Arguments are sent under args in a fixed key order, with the default limit of 100 and a
        // null projectId.
        assertEquals("""{"limit":100,"sinceDays":7,"projectId":null}""", args.encode())
    }

    @Test
    fun aRevokedTokenAndHostErrorsAreToldApart() {
        answer = HttpExchange(401, "")
        // A 401 raises its own exception type, kept apart from other host errors.
        assertThrows(AuthRequiredException::class.java) { api.listRecent(origin, "tok") }
        answer = HttpExchange(404, """{"message":"command x is not registered"}""")
        // Other errors carry the host's message when the body has one, and otherwise the status
        // code.
        assertEquals("command x is not registered", assertThrows(HostApiException::class.java) { api.catalog(origin, "tok") }.message)
        answer = HttpExchange(503, "<html>")
        assertEquals("Host returned 503", assertThrows(HostApiException::class.java) { api.catalog(origin, "tok") }.message)
    }
}
