/*
 * Opens and maintains one WebSocket to a companion origin, with an optional end-to-end encrypted
 * session, and sends it JSON client frames for attach and ping. connect() builds the upgrade
 * request, carrying the token and any E2EE session id in the Sec-WebSocket-Protocol header. The
 * listener unwraps encrypted envelopes and dispatches event, snapshot, error, pong and detached
 * frames to the caller's callbacks. A generation counter, bumped by each connect, close and fatal
 * frame, makes every callback of an older socket a no-op. On HTTP 401 or 412 with E2EE active, one
 * fresh handshake and reconnect are attempted before reporting the close.
 */
package dev.qualatia.companion.app.net

import android.util.Base64
import android.util.Log
import dev.qualatia.companion.E2eeSessionManager
import dev.qualatia.companion.asObject
import dev.qualatia.companion.asText
import dev.qualatia.companion.longOrNull
import dev.qualatia.remote.v1.JsonValue
import dev.qualatia.remote.v1.RemoteEvent
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Realtime connection to the companion. One WebSocket multiplexes every
 * subscription. Unknown frame types are ignored.
 */
class EventSocket(private val http: OkHttpClient = OkHttpClient.Builder()
    .socketFactory(TcpNoDelaySocketFactory)
    .pingInterval(20, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .connectTimeout(10, TimeUnit.SECONDS)
    .build()) {

    /** Last-write-wins handle of the live socket. */
    private var socket: WebSocket? = null

    /**
     * Connection generation. Bumped by every new connect() and by close();
     * every listener callback of a superseded — or closed — socket is
     * ignored instead of tearing down state owned by its successor.
     */
    @Volatile private var generation = 0

    /**
     * System.nanoTime() of the latest app-level ping; 0 means none has been sent, so a pong cannot
     * yield an RTT.
     */
    @Volatile private var lastPingSentNs = 0L
    /**
     * Set at connect from the stored session and replaced by a fresh handshake on open; sendFrame
     * and the E2EE envelope decryption both read it.
     */
    @Volatile private var activeE2eeSession: E2eeSessionManager.SessionState? = null

    /**
     * Public entry point: allows exactly one E2EE-driven retry, which connectInternal disables on
     * its recursive call.
     */
    fun connect(
        origin: String,
        token: String,
        onOpen: () -> Unit = {},
        onPongRttMs: (Long) -> Unit = {},
        onEvent: (subscriptionId: String, event: RemoteEvent) -> Unit,
        onSnapshot: (subscriptionId: String, payload: JsonValue) -> Unit,
        onClosed: (reason: String?) -> Unit,
    ) = connectInternal(origin, token, allowE2eeRetry = true, onOpen, onPongRttMs, onEvent, onSnapshot, onClosed)

    private fun connectInternal(
        base: String,
        token: String,
        allowE2eeRetry: Boolean,
        onOpen: () -> Unit,
        onPongRttMs: (Long) -> Unit,
        onEvent: (subscriptionId: String, event: RemoteEvent) -> Unit,
        onSnapshot: (subscriptionId: String, payload: JsonValue) -> Unit,
        onClosed: (reason: String?) -> Unit,
    ) {
        // Bumped before the old socket is cancelled, so that socket's own failure or close
        // callbacks already see themselves as stale.
        generation += 1
        val cohort = generation
        socket?.cancel() // never two connections at once
        socket = null
        val url = base.replace(Regex("^http"), "ws") + "/api/v1/ws"
        // URL-safe alphabet, no wrapping and no padding: for example, a 4-byte token gives 6
        // characters instead of 8 with "==".
        val b64 = Base64.encodeToString(token.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val e2ee = E2eeSessionManager.session(base)
        activeE2eeSession = e2ee
        val protocolHeader = if (e2ee != null) "dimo.v1, dimo.token.${b64}, dimo.e2ee.${e2ee.sessionId}" else "dimo.v1, dimo.token.${b64}"
        val req = Request.Builder()
            .url(url)
            .header("Sec-WebSocket-Protocol", protocolHeader)
            .header("x-dimo-e2ee-client-pub", E2eeSessionManager.clientPublicKeyBase64)
            .apply {
                if (e2ee != null) {
                    header("x-dimo-e2ee", "v1")
                    header("x-dimo-e2ee-session", e2ee.sessionId)
                    // If encryption throws, the auth header is simply left off and the connection
                    // still proceeds.
                    runCatching { E2eeSessionManager.encryptString(e2ee.aesKey, E2eeSessionManager.AAD_AUTH, "Bearer $token") }
                        .onSuccess { header("x-dimo-e2ee-auth", it) }
                }
            }
            .build()
        socket = http.newWebSocket(req, object : WebSocketListener() {
            // Callbacks of a superseded or closed socket are ignored.
            private fun live() = cohort == generation
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.i("VxSocket", "onOpen origin=$base http=${response.code}")
                if (!live()) return
                // A non-null handshake result from the upgrade response replaces the session
                // captured at connect.
                E2eeSessionManager.ingestHandshake(
                    base,
                    response.header("x-dimo-e2ee-session"),
                    response.header("x-dimo-e2ee-server-pub"),
                )?.let { activeE2eeSession = it }
                // Stamps lastPingSentNs, so the first pong already yields a round-trip time.
                ping()
                onOpen()
            }
            override fun onMessage(ws: WebSocket, text: String) {
                if (!live()) return // trailing frames of a superseded socket
                // Frames that are not valid JSON objects are dropped silently.
                val parsed = runCatching { JsonValue.parse(text) as JsonValue.Object }.getOrNull() ?: return
                val msg = when {
                    parsed.value["type"]?.asText() == "e2ee" -> {
                        val cipher = parsed.value["d"]?.asText() ?: return
                        // Falls back to the stored session when none is active; with neither, the
                        // envelope is dropped.
                        val sess = activeE2eeSession ?: E2eeSessionManager.session(base) ?: return
                        val plain = runCatching { E2eeSessionManager.decryptString(sess.aesKey, E2eeSessionManager.AAD_WS, cipher) }.getOrNull() ?: return
                        // The decrypted body must itself be a JSON object, or the frame is
                        // dropped.
                        runCatching { JsonValue.parse(plain) as JsonValue.Object }.getOrNull() ?: return
                    }
                    else -> parsed
                }
                // Frames without a type, or with an unknown one, end here with no effect.
                val t = msg.value["type"]?.asText() ?: return
                when (t) {
                    "event" -> {
                        val id = msg.value["subscription_id"]?.asText() ?: return
                        val ev = msg.value["event"]?.asObject() ?: return
                        // A missing sequence or kind returns from onMessage, dropping the event; a
                        // missing payload becomes JsonValue.Null.
                        onEvent(id, RemoteEvent(
                            sequence = ev.longOrNull("sequence") ?: return,
                            kind = ev.value["kind"]?.asText() ?: return,
                            payload = ev.value["payload"] ?: JsonValue.Null,
                        ))
                    }
                    "snapshot" -> {
                        val id = msg.value["subscription_id"]?.asText() ?: return
                        val snap = msg.value["snapshot"]?.asObject() ?: return
                        onSnapshot(id, snap.value["payload"] ?: JsonValue.Null)
                    }
                    "error" -> {
                        // Only a case-insensitive UNAUTHORIZED code acts; a null code or any other
                        // error is ignored.
                        val code = msg.value["error"]?.asObject()?.value?.get("code")?.asText()
                        if (code.equals("UNAUTHORIZED", ignoreCase = true) && live()) {
                            // Invalidating the generation first means the cancelled socket's own
                            // failure callback cannot fire onClosed a second time.
                            generation += 1
                            socket?.cancel()
                            socket = null
                            onClosed("auth")
                        }
                    }
                    "pong" -> {
                        val sentAt = lastPingSentNs
                        if (sentAt > 0L) {
                            // Whole milliseconds, floored at 1: 2,500,000 ns gives 2 ms, and
                            // 300,000 ns gives 0, raised to 1.
                            val rttMs = ((System.nanoTime() - sentAt) / 1_000_000L).coerceAtLeast(1L)
                            onPongRttMs(rttMs)
                        }
                    }
                    // "detached" is surfaced like a close.
                    "detached" -> if (live()) {
                        // Same teardown as UNAUTHORIZED, so the caller hears exactly one close,
                        // "detached".
                        generation += 1
                        socket?.cancel()
                        socket = null
                        onClosed("detached")
                    }
                }
            }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                val code = response?.code
                Log.w("VxSocket", "onFailure live=${live()} origin=$base http=$code err=${t::class.simpleName}: ${t.message}")
                if (!live()) return
                // Only when this attempt used an E2EE session and retries remain; the recursive
                // call passes false, so a second 401 or 412 is reported as a close.
                if (allowE2eeRetry && e2ee != null && (code == 401 || code == 412)) {
                    Log.i("VxSocket", "clearing stale E2EE session and retrying ws origin=$base http=$code")
                    E2eeSessionManager.clearSession(base)
                    // Runs a blocking HTTP request on the listener's thread before reconnecting;
                    // its failures are swallowed.
                    bootstrapE2eeSession(base)
                    // Bumps the generation again, so any later callback of this failed socket is
                    // ignored.
                    connectInternal(base, token, allowE2eeRetry = false, onOpen, onPongRttMs, onEvent, onSnapshot, onClosed)
                    return
                }
                // An HTTP 401 maps to "auth"; any other failure passes the throwable's message,
                // which may be null.
                if (code == 401) onClosed("auth") else onClosed(t.message)
            }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.w("VxSocket", "onClosed live=${live()} origin=$base code=$code reason=$reason")
                // The server's reason is forwarded only for the current socket; after close() it
                // is suppressed.
                if (live()) onClosed(reason)
            }
        })
    }

    private fun bootstrapE2eeSession(base: String) {
        // The handshake URL is built from originKey, not from the raw base passed to connect.
        val originKey = E2eeSessionManager.originKey(base)
        runCatching {
            val req = Request.Builder()
                .url("$originKey/api/v1/e2ee/handshake")
                .header("x-dimo-e2ee-client-pub", E2eeSessionManager.clientPublicKeyBase64)
                .get()
                .build()
            // Derived from the shared client with 5-second connect and read limits, unlike the
            // socket's unlimited read timeout.
            val client = http.newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
            // The ingest result is discarded here; the reconnect picks up the session through
            // E2eeSessionManager.session(base).
            client.newCall(req).execute().use { resp ->
                E2eeSessionManager.ingestHandshake(
                    originKey,
                    resp.header("x-dimo-e2ee-session"),
                    resp.header("x-dimo-e2ee-server-pub"),
                )
            }
        }
    }

    /**
     * Send a client frame. When E2EE is active, the plaintext JSON frame is
     * encrypted into the {"type":"e2ee","d":"..."} envelope. Falls back to
     * sending plaintext if the E2EE session is absent or encryption fails.
     */
    private fun sendFrame(plainJson: String) {
        // Read once, so a concurrent handshake update cannot switch keys between the check and
        // encryption.
        val sess = activeE2eeSession
        if (sess != null) {
            val ct = runCatching { E2eeSessionManager.encryptString(sess.aesKey, E2eeSessionManager.AAD_WS, plainJson) }
                .getOrNull()
            if (ct != null) {
                // With no live socket, the safe call drops the frame without error.
                socket?.send("{\"type\":\"e2ee\",\"d\":\"$ct\"}")
                return
            }
        }
        socket?.send(plainJson)
    }

    fun attach(conversationId: String, afterSequence: Long): String {
        // This id is the subscription_id later passed to onEvent and onSnapshot for this
        // attachment.
        val id = UUID.randomUUID().toString()
        // Escape so the id cannot break out of its JSON string.
        val safeConversationId = conversationId.replace("\\", "\\\\").replace("\"", "\\\"")
        sendFrame("""{"type":"attach","request":{"subscription_id":"$id","resource":"conversation","conversation_id":"$safeConversationId","after_sequence":$afterSequence}}""")
        return id
    }

    /**
     * The timestamp is set before sending; overlapping pings measure the next pong from the latest
     * one.
     */
    fun ping() { lastPingSentNs = System.nanoTime(); sendFrame("""{"type":"ping"}""") }

    /** Close and invalidate: any trailing callbacks of this socket are ignored. */
    fun close() {
        // After this, the caller's onClosed is not invoked for the cancelled socket, because every
        // listener callback sees a stale generation.
        generation += 1
        socket?.cancel()
        socket = null
    }
}
