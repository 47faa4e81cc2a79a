/*
 * Sends HTTP requests through HttpURLConnection with an end-to-end encryption layer kept per
 * origin. execute runs executeOnce, then clears the session and replays the request once when the
 * server rejects the encryption state. executeOnce first tries a handshake when the origin has no
 * session. It then encrypts the Authorization value and the body under the session key and sends
 * the request. Response headers may refresh the session, and the body is decrypted when the server
 * marks it encrypted. Session state lives in E2eeSessionManager, keyed by origin.
 */
package dev.qualatia.companion

import java.net.HttpURLConnection
import java.net.URI

class UrlConnectionTransport : HttpTransport {
    override fun execute(method: String, url: String, headers: Map<String, String>, body: String?): HttpExchange {
        // When the server rejects the E2EE state (412, or 401 with an active session),
        // drop the session and replay the request once with a fresh handshake.
        val hadActiveSession = E2eeSessionManager.isE2eeActive(url)
        val first = executeOnce(method, url, headers, body, allowBootstrap = true)
        // For example, a 412 always triggers a retry, while a 401 retries only if a session
        // existed before the first try. The second result is returned whatever its status.
        val required = first.status == 412 || (first.status == 401 && hadActiveSession)
        if (!required) return first
        E2eeSessionManager.clearSession(url)
        return executeOnce(method, url, headers, body, allowBootstrap = true)
    }

    private fun executeOnce(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        allowBootstrap: Boolean,
    ): HttpExchange {
        val lower = url.lowercase()
        // These prefixes select the shorter connect and read timeouts.
        val isLocal = lower.startsWith("http://192.168.") ||
            lower.startsWith("http://10.") ||
            lower.startsWith("http://172.") ||
            lower.startsWith("http://127.")
        val origin = E2eeSessionManager.originKey(url)

        // The health and handshake endpoints are exempt, so no handshake is attempted before
        // requests to them.
        if (allowBootstrap && E2eeSessionManager.session(origin) == null &&
            !lower.endsWith("/health") && !lower.endsWith("/api/v1/e2ee/handshake")) {
            // Handshake failures are swallowed, and the request then goes out without a session.
            runCatching {
                val handshakeUrl = URI("$origin/api/v1/e2ee/handshake").toURL()
                val connection = handshakeUrl.openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = if (isLocal) 900 else 3_000
                    connection.readTimeout = if (isLocal) 1_500 else 3_500
                    connection.requestMethod = "GET"
                    connection.setRequestProperty(
                        "x-dimo-e2ee-client-pub",
                        E2eeSessionManager.clientPublicKeyBase64,
                    )
                    // Reading responseCode sends the request, and the session headers can be read
                    // only after that.
                    connection.responseCode
                    E2eeSessionManager.ingestHandshake(
                        origin,
                        connection.getHeaderField("x-dimo-e2ee-session"),
                        connection.getHeaderField("x-dimo-e2ee-server-pub"),
                    )
                } finally {
                    // Closing whichever body stream exists releases the connection's resources
                    // before it disconnects.
                    runCatching { (connection.errorStream ?: connection.inputStream)?.close() }
                    connection.disconnect()
                }
            }
        }

        val uri = URI(url)
        val connection = uri.toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = if (isLocal) 2_500 else 10_000
        connection.readTimeout = requestReadTimeoutMs(method, isLocal)
        connection.requestMethod = method
        connection.doInput = true

        val requestHeaders = LinkedHashMap(headers)
        requestHeaders["x-dimo-e2ee-client-pub"] = E2eeSessionManager.clientPublicKeyBase64
        var session = E2eeSessionManager.session(origin)
        var wireBody = body
        val current = session
        if (current != null) {
            requestHeaders["x-dimo-e2ee"] = "v1"
            requestHeaders["x-dimo-e2ee-session"] = current.sessionId
            // The header is matched ignoring case, and its original key is reused so the
            // placeholder replaces the value rather than adding a second header.
            val auth = requestHeaders.entries.firstOrNull { it.key.equals("authorization", ignoreCase = true) }
            if (auth != null) {
                runCatching {
                    val enc = E2eeSessionManager.encryptString(current.aesKey, E2eeSessionManager.AAD_AUTH, auth.value)
                    requestHeaders["x-dimo-e2ee-auth"] = enc
                    requestHeaders[auth.key] = "Bearer e2ee"
                }
            }
            if (!body.isNullOrEmpty()) {
                runCatching {
                    wireBody = E2eeSessionManager.encryptString(current.aesKey, E2eeSessionManager.AAD_REQ, body)
                    // The ciphertext is sent as text, so the declared content type is overwritten.
                    requestHeaders["content-type"] = "text/plain; charset=utf-8"
                }
            }
        }
        requestHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }

        // A null body sends no output, while an empty body is written as-is because only non-empty
        // bodies are encrypted.
        val payload = wireBody
        if (payload != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
        }

        val status = connection.responseCode
        val updatedSession = E2eeSessionManager.ingestHandshake(
            origin,
            connection.getHeaderField("x-dimo-e2ee-session"),
            connection.getHeaderField("x-dimo-e2ee-server-pub"),
        )
        // The response may carry a new session, which is then used to decrypt this response's
        // body.
        if (updatedSession != null) session = updatedSession

        // For status 400 or above the error stream is read, and a missing stream gives an empty
        // body.
        val responseStream = if (status >= 400) connection.errorStream else connection.inputStream
        val rawBody = responseStream?.use { input ->
            input.reader(Charsets.UTF_8).buffered().readText()
        }.orEmpty()

        val enabled = connection.getHeaderField("x-dimo-e2ee")
            ?.equals("v1", ignoreCase = true) == true
        val responseSession = session
        val processed = if (enabled && rawBody.isNotEmpty() && responseSession != null) {
            // If decryption fails, the raw body is returned unchanged.
            runCatching { E2eeSessionManager.decryptString(responseSession.aesKey, E2eeSessionManager.AAD_RESP, rawBody) }
                .getOrNull() ?: rawBody
        } else {
            rawBody
        }
        return HttpExchange(status, processed)
    }
}
