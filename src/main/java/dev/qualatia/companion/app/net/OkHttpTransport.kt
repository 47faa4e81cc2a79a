/*
 * Sends HTTP calls through OkHttp and wraps them in an end-to-end encryption layer whose
 * per-origin sessions live in E2eeSessionManager. execute delegates to executeOnce. executeOnce
 * first runs a handshake GET when the origin has no session, then encrypts the authorization
 * header and body, sends the request with LAN or remote timeouts, and decrypts bodies marked v1.
 * Any response can install a new session from its headers. A 412, or a 401 while encryption was
 * active, clears the session and triggers exactly one retry.
 */
package dev.qualatia.companion.app.net

import dev.qualatia.companion.E2eeSessionManager
import dev.qualatia.companion.HttpExchange
import dev.qualatia.companion.HttpTransport
import dev.qualatia.companion.requestReadTimeoutMs
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class OkHttpTransport(
  private val client: OkHttpClient = OkHttpClient.Builder()
    .socketFactory(TcpNoDelaySocketFactory)
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()
) : HttpTransport {
  /**
   * Built from client via newBuilder, so it keeps the no-delay socket factory and the connection
   * pool but fails to connect after 1.5 s instead of 10 s.
   */
  private val fastLanClient = client.newBuilder()
    .connectTimeout(1500, TimeUnit.MILLISECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .build()

  private fun isLocalOrPrivateLan(url: String): Boolean {
    val u = url.lowercase()
    // Any URL containing "/t/" counts as remote even on a private host, so it gets the default
    // client and remote timeouts.
    if (u.contains("/t/")) return false
    return u.startsWith("http://127.") ||
      u.startsWith("http://10.0.2.2") ||
      u.startsWith("http://localhost") ||
      u.startsWith("http://192.168.") ||
      u.startsWith("http://10.") ||
      Regex("^http://172\\.(1[6-9]|2\\d|3[0-1])\\.").containsMatchIn(u)
  }

  override fun execute(
    method: String,
    url: String,
    headers: Map<String, String>,
    body: String?
  ): HttpExchange {
    // This is read before the first attempt because that attempt may itself create a session.
    val usedE2ee = E2eeSessionManager.isE2eeActive(url)
    val first = executeOnce(method, url, headers, body, allowSessionBootstrap = true)
    // A stale or rejected session is dropped and the request retried once.
    if (first.status == 412 || (first.status == 401 && usedE2ee)) {
      E2eeSessionManager.clearSession(url)
      // The retry may bootstrap a fresh handshake, and its result is returned whatever its status,
      // so there are at most two attempts.
      return executeOnce(method, url, headers, body, allowSessionBootstrap = true)
    }
    return first
  }

  private fun executeOnce(
    method: String,
    url: String,
    headers: Map<String, String>,
    bodyJson: String?,
    allowSessionBootstrap: Boolean
  ): HttpExchange {
    val urlKey = url.lowercase()
    val healthOrHandshake = urlKey.endsWith("/health") || urlKey.endsWith("/api/v1/e2ee/handshake")
    val isLan = isLocalOrPrivateLan(url)
    val originKey = E2eeSessionManager.originKey(url)
    // Health and handshake URLs are sent without a preceding handshake of their own.
    if (allowSessionBootstrap && E2eeSessionManager.session(originKey) == null && !healthOrHandshake) {
      // Handshake failures are swallowed; if no session was ingested, the request below goes out
      // unencrypted.
      runCatching {
        val handshakeReq = Request.Builder()
          .url("$originKey/api/v1/e2ee/handshake")
          .header("x-dimo-e2ee-client-pub", E2eeSessionManager.clientPublicKeyBase64)
          .get()
          .build()
        val handshakeClient = if (isLan) fastLanClient else client
        handshakeClient.newBuilder()
          .readTimeout(if (isLan) 3000L else 8000L, TimeUnit.MILLISECONDS)
          .build()
          .newCall(handshakeReq)
          .execute()
          .use { resp ->
            E2eeSessionManager.ingestHandshake(
              originKey,
              resp.header("x-dimo-e2ee-session"),
              resp.header("x-dimo-e2ee-server-pub")
            )
          }
      }
    }

    // This copy leaves the caller's map untouched and keeps its header order.
    val requestHeaders = LinkedHashMap<String, String>(headers)
    requestHeaders["x-dimo-e2ee-client-pub"] = E2eeSessionManager.clientPublicKeyBase64
    val activeSession = E2eeSessionManager.session(originKey)
    var requestBodyText = bodyJson
    var requestContentType = "application/json; charset=utf-8"
    if (activeSession != null) {
      requestHeaders["x-dimo-e2ee"] = "v1"
      requestHeaders["x-dimo-e2ee-session"] = activeSession.sessionId
      // The header is matched case-insensitively. Its original key is then set to a placeholder,
      // so the real token only travels encrypted.
      val authEntry = requestHeaders.entries.firstOrNull { it.key.equals("authorization", ignoreCase = true) }
      if (authEntry != null) {
        val encAuth = try {
          E2eeSessionManager.encryptString(activeSession.aesKey, E2eeSessionManager.AAD_AUTH, authEntry.value)
        } catch (e: Exception) {
          throw IOException("E2EE authorization encryption failed", e)
        }
        requestHeaders["x-dimo-e2ee-auth"] = encAuth
        requestHeaders[authEntry.key] = "Bearer e2ee"
      }
      // A null or empty body stays unencrypted and keeps the JSON content type.
      if (!requestBodyText.isNullOrEmpty()) {
        requestBodyText = try {
          E2eeSessionManager.encryptString(
            activeSession.aesKey,
            E2eeSessionManager.AAD_REQ,
            requestBodyText!!
          )
        } catch (e: Exception) {
          throw IOException("E2EE request body encryption failed", e)
        }
        requestContentType = "text/plain; charset=utf-8"
      }
    }

    val builder = Request.Builder().url(url)
    requestHeaders.forEach { (k, v) -> builder.header(k, v) }
    // GET and DELETE get no body at first; other methods send an empty body when none was given.
    builder.method(
      method,
      if (method == "GET" || method == "DELETE") {
        null
      } else {
        (requestBodyText ?: "").toRequestBody(requestContentType.toMediaType())
      }
    )
    // A DELETE is rebuilt with a body whenever the text is non-null, even an empty string.
    if (method == "DELETE" && requestBodyText != null) {
      builder.method(method, requestBodyText!!.toRequestBody(requestContentType.toMediaType()))
    }

    val timeoutMs = requestReadTimeoutMs(method, isLan)
    val callClient = if (isLan) fastLanClient else client
    val callToExecute = callClient.newBuilder()
      .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
      .build()
      .newCall(builder.build())

    callToExecute.execute().use { response ->
      var effectiveSession = activeSession
      // A session returned here replaces the request's session for decrypting this response.
      val sessionFromResponse = E2eeSessionManager.ingestHandshake(
        originKey,
        response.header("x-dimo-e2ee-session"),
        response.header("x-dimo-e2ee-server-pub")
      )
      if (sessionFromResponse != null) {
        effectiveSession = sessionFromResponse
      }
      val raw = response.body?.string().orEmpty()
      val responseMode = response.header("x-dimo-e2ee")
      // The raw body is returned as-is unless the server marked it v1, it is non-empty, and a
      // session exists.
      if (!responseMode.equals("v1", ignoreCase = true) || raw.isEmpty() || effectiveSession == null) {
        return HttpExchange(response.code, raw)
      }
      // If decryption throws, the raw body is returned with the same status.
      val plain = runCatching { E2eeSessionManager.decryptString(effectiveSession.aesKey, E2eeSessionManager.AAD_RESP, raw) }
        .getOrNull()
      if (plain != null) return HttpExchange(response.code, plain)
      return HttpExchange(response.code, raw)
    }
  }
}
