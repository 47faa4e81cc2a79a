/*
 * Keeps the account session token in private SharedPreferences and talks to the companion site's
 * JSON HTTP API through OkHttp. Password and code sign-in run inside a throwaway cookie session:
 * the site login is followed by the device-login start, decide and token calls, and the approved
 * token is stored. Every HTTP exchange goes through requestObject. It builds the URL from
 * SITE_BASE_URL and turns transport, HTTP and error-body failures into QualaTiaAccountException
 * codes. On a 401 for a bearer call it also clears the stored token. Authenticated methods read
 * token first and throw "signed_out" when none is stored, and the blocking calls run on
 * Dispatchers.IO.
 */
package dev.qualatia.companion.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import dev.qualatia.companion.AccountAuthRequests
import dev.qualatia.companion.AccountDesktop
import dev.qualatia.companion.AccountDesktops
import dev.qualatia.companion.AssignedRelayServer
import dev.qualatia.companion.PairingClient
import dev.qualatia.companion.asArray
import dev.qualatia.companion.asBool
import dev.qualatia.companion.asNumber
import dev.qualatia.companion.asObject
import dev.qualatia.companion.asText
import dev.qualatia.companion.encodeObject
import dev.qualatia.remote.v1.JsonValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Locale
import java.util.concurrent.TimeUnit
import dev.qualatia.companion.app.data.deleteHostConfig as deleteHostConfigRequest
import dev.qualatia.companion.app.data.probeRelayHostOnline as probeRelayHost

/**
 * Owns the token store and the HTTP clients, so every repository built from the same Context reads
 * and writes the same stored token.
 */
class QualaTiaAccountRepository(context: Context) {

    /**
     * In the shown code only PREF_TOKEN_KEY is read or written in this preferences file.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("qualatia_account_prefs", Context.MODE_PRIVATE)

    /**
     * Base client, and the source of the per-sign-in session clients and relayProbeHttp.
     * newBuilder keeps the same connection pool and dispatcher while changing only timeouts or the
     * cookie jar.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Short-timeout client used for relay host probes. */
    internal val relayProbeHttp = http.newBuilder()
        .connectTimeout(1500, TimeUnit.MILLISECONDS)
        .readTimeout(1500, TimeUnit.MILLISECONDS)
        .callTimeout(2500, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Reads back trimmed and maps blank to null, so callers can test for a session with a plain
     * null check.
     */
    var token: String?
        get() = prefs.getString(PREF_TOKEN_KEY, null)?.trim()?.takeIf { it.isNotEmpty() }
        set(value) {
            // The value is normalised before storing: "  abc " is saved as "abc", while null or
            // blank removes the key. As a result, a blank token is never kept; apply() writes
            // asynchronously.
            val normalized = value?.trim().orEmpty()
            if (normalized.isEmpty()) {
                prefs.edit().remove(PREF_TOKEN_KEY).apply()
            } else {
                prefs.edit().putString(PREF_TOKEN_KEY, normalized).apply()
            }
        }

    /**
     * Returns only after pollDeviceLogin has stored a token; otherwise it throws the exception
     * code from whichever step failed.
     */
    @Throws(QualaTiaAccountException::class)
    suspend fun signInWithPassword(login: String, password: String) {
        signInWithSiteSession(requestBody = AccountAuthRequests.passwordLogin(login, password))
    }

    @Throws(QualaTiaAccountException::class)
    suspend fun signInWithCode(login: String, code: String) {
        signInWithSiteSession(requestBody = AccountAuthRequests.codeLogin(login, code))
    }

    @Throws(QualaTiaAccountException::class)
    suspend fun sendLoginCode(target: String): Int = withContext(Dispatchers.IO) {
        val json = requestObject(
            "/api/auth/code",
            method = "POST",
            jsonBody = AccountAuthRequests.sendLoginCode(target),
        )
        // A reply without retryAfter falls back to LOGIN_CODE_COOLDOWN_SECONDS, so {} yields 60. A
        // value of 30.0 yields 30, with any fraction truncated.
        json.value["retryAfter"]?.asNumber()?.toInt() ?: LOGIN_CODE_COOLDOWN_SECONDS
    }

    @Throws(QualaTiaAccountException::class)
    suspend fun startDeviceLogin(): QualaTiaDeviceLogin = withContext(Dispatchers.IO) {
        // Uses the shared client with no cookie jar, so no site session comes with this request;
        // the caller drives pollDeviceLogin itself.
        startDeviceLogin(http)
    }

    @Throws(QualaTiaAccountException::class)
    suspend fun pollDeviceLogin(login: QualaTiaDeviceLogin): Boolean = withContext(Dispatchers.IO) {
        // Returns true once a token has been stored, false while the server still reports
        // "pending", and throws for any other status.
        pollDeviceLogin(login, http)
    }

    @Throws(QualaTiaAccountException::class)
    private suspend fun signInWithSiteSession(requestBody: String) = withContext(Dispatchers.IO) {
        // A fresh cookie jar per attempt means cookies never leak into the shared http client or
        // into a later sign-in.
        val sessionClient = http.newBuilder()
            .cookieJar(InMemoryCookieJar())
            .build()
        requestObject("/api/auth/login", method = "POST", jsonBody = requestBody, client = sessionClient)
        val login = startDeviceLogin(sessionClient)
        val decideBody = AccountAuthRequests.deviceDecide(login.requestId)
        // The decide call is made under the logged-in session for the request just started, so
        // polling below can be approved without another step.
        requestObject(
            "/api/auth/desktop/decide",
            method = "POST",
            jsonBody = decideBody,
            client = sessionClient,
        )
        // Polls up to DECIDED_TOKEN_ATTEMPTS times and sleeps between polls but not after the last
        // one. With interval 3 that is at most three 3000 ms waits.
        repeat(DECIDED_TOKEN_ATTEMPTS) { attempt ->
            if (pollDeviceLogin(login, sessionClient)) return@withContext
            if (attempt < DECIDED_TOKEN_ATTEMPTS - 1) {
                delay(login.interval * 1000L)
            }
        }
        // Reached only when every poll answered "pending"; any other status has already thrown
        // inside pollDeviceLogin.
        throw QualaTiaAccountException("pending")
    }

    @Throws(QualaTiaAccountException::class)
    private fun startDeviceLogin(client: OkHttpClient): QualaTiaDeviceLogin {
        // The device name is the manufacturer and model joined by a space; if both are empty the
        // fallback name is used.
        val json = requestObject(
            "/api/auth/desktop/start",
            method = "POST",
            jsonBody = AccountAuthRequests.deviceStart(
                deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifEmpty { "Dimo Android" },
            ),
            client = client,
        )
        // Missing requestId, verifier or verifyUrl become empty strings, and a missing expiresIn
        // becomes 300. interval defaults to 3 and is clamped to at least 1, so a reply of 0 gives
        // 1 and the delay above is never zero or negative.
        return QualaTiaDeviceLogin(
            requestId = json.value["requestId"]?.asText().orEmpty(),
            verifier = json.value["verifier"]?.asText().orEmpty(),
            verifyUrl = json.value["verifyUrl"]?.asText().orEmpty(),
            expiresIn = json.value["expiresIn"]?.asNumber()?.toInt() ?: 300,
            interval = (json.value["interval"]?.asNumber()?.toInt() ?: 3).coerceAtLeast(1),
        )
    }

    @Throws(QualaTiaAccountException::class)
    private fun pollDeviceLogin(login: QualaTiaDeviceLogin, client: OkHttpClient): Boolean {
        val json = requestObject(
            "/api/auth/desktop/token",
            method = "POST",
            jsonBody = AccountAuthRequests.deviceToken(login.requestId, login.verifier),
            client = client,
        )
        val status = json.value["status"]?.asText().orEmpty()
        val sessionToken = json.value["token"]?.asText()?.trim().orEmpty()
        // Success needs both conditions. An "approved" status with a blank token does not match
        // here and does not equal "pending", so it throws with code "approved".
        if (status == "approved" && sessionToken.isNotEmpty()) {
            // Assigning through the token setter persists the trimmed session token.
            token = sessionToken
            return true
        }
        if (status != "pending") {
            // An empty or missing status is reported as "failed".
            throw QualaTiaAccountException(status.ifEmpty { "failed" })
        }
        return false
    }

    suspend fun signOut() {
        withContext(Dispatchers.IO) {
            // The local token is cleared before the logout call, so the user is signed out locally
            // even when that request fails. runCatching swallows every error from it.
            val current = token
            token = null
            if (!current.isNullOrEmpty()) {
                runCatching {
                    requestObject("/api/auth/logout", method = "POST", jsonBody = encodeObject(emptyMap()), bearer = current)
                }
            }
        }
    }

    @Throws(QualaTiaAccountException::class)
    suspend fun fetchOverview(): QualaTiaAccountOverview = withContext(Dispatchers.IO) {
        // The token is read once, so a concurrent sign-out does not change the bearer used for
        // this request.
        val current = token ?: throw QualaTiaAccountException("signed_out")
        val json = requestObject("/api/modelrouter/desktop", bearer = current)
        // When there is no user object, every field becomes empty and tier becomes "regular".
        val userJson = json.value["user"]?.asObject()?.value

        val user = QualaTiaAccountUser(
            id = userJson?.get("id")?.asText().orEmpty(),
            email = userJson?.get("email")?.asText().orEmpty(),
            username = userJson?.get("username")?.asText().orEmpty(),
            displayName = userJson?.get("displayName")?.asText().orEmpty(),
            avatarUrl = userJson?.get("avatarUrl")?.asText().orEmpty(),
            tier = userJson?.get("tier")?.asText()?.takeIf { it.isNotBlank() } ?: "regular",
            createdAt = userJson?.get("createdAt")?.asText().orEmpty(),
        )

        // Amounts are in micro units; formatCredits turns 2_500_000 into "2.50".
        val balance = json.value["balanceMicro"]?.asNumber()?.toLong() ?: 0L
        val serverNow = json.value["serverNow"]?.asText().orEmpty()

        // Array entries that are not objects, or that lack an id, are dropped. voided is true only
        // for an explicit boolean true.
        val grants = json.value["grants"]?.asArray()?.value.orEmpty().mapNotNull { entry ->
            val g = entry.asObject() ?: return@mapNotNull null
            QualaTiaCreditGrant(
                id = g.value["id"]?.asText() ?: return@mapNotNull null,
                source = g.value["source"]?.asText().orEmpty(),
                orderNo = g.value["orderNo"]?.asText().orEmpty(),
                note = g.value["note"]?.asText().orEmpty(),
                amountMicro = g.value["amountMicro"]?.asNumber()?.toLong() ?: 0L,
                remainingMicro = g.value["remainingMicro"]?.asNumber()?.toLong() ?: 0L,
                createdAt = g.value["createdAt"]?.asText().orEmpty(),
                expiresAt = g.value["expiresAt"]?.asText().orEmpty(),
                voided = g.value["voided"]?.asBool() == true,
            )
        }

        val usageJson = json.value["usage30d"]?.asObject()
        val usage = QualaTiaUsage30d(
            byModel = usageJson?.value?.get("byModel")?.asArray()?.value.orEmpty().mapNotNull { entry ->
                val u = entry.asObject() ?: return@mapNotNull null
                QualaTiaModelUsage(
                    modelId = u.value["modelId"]?.asText() ?: return@mapNotNull null,
                    costMicro = u.value["costMicro"]?.asNumber()?.toLong() ?: 0L,
                    requests = u.value["requests"]?.asNumber()?.toInt() ?: 0,
                    tokens = u.value["tokens"]?.asNumber()?.toLong() ?: 0L,
                )
            },
            totalRecords = usageJson?.value?.get("totalRecords")?.asNumber()?.toInt() ?: 0,
            modelNames = buildMap {
                // Names from usage30d.modelNames go in first, and the top-level models list only
                // fills ids still missing. If both give a name for "m1", the usage name wins.
                usageJson?.value?.get("modelNames")?.asObject()?.value?.forEach { (key, value) ->
                    value.asText()?.let { put(key, it) }
                }
                json.value["models"]?.asArray()?.value.orEmpty().forEach { entry ->
                    val model = entry.asObject() ?: return@forEach
                    val id = model.value["id"]?.asText() ?: return@forEach
                    val name = model.value["name"]?.asText() ?: return@forEach
                    if (!containsKey(id)) put(id, name)
                }
            },
        )

        // Stays null when the field is absent, which callers can tell apart from an explicit
        // false.
        val relayPermission = json.value["relayPermission"]?.asBool()
        // Null when the server sends no object; within it, a missing port becomes 0 and missing
        // strings become empty.
        val assignedRelayServer = json.value["assignedRelayServer"]?.asObject()?.let { relay ->
            AssignedRelayServer(
                publicOrigin = relay.value["publicOrigin"]?.asText().orEmpty(),
                relayHost = relay.value["relayHost"]?.asText().orEmpty(),
                relayPort = relay.value["relayPort"]?.asNumber()?.toInt() ?: 0,
            )
        }

        QualaTiaAccountOverview(
            user = user,
            balanceMicro = balance,
            serverNow = serverNow,
            grants = grants,
            usage30d = usage,
            relayPermission = relayPermission,
            assignedRelayServer = assignedRelayServer,
        )
    }

    /** Checks whether the given host answers through the relay. */
    suspend fun probeRelayHostOnline(relayBase: String, hostId: String): Boolean = withContext(Dispatchers.IO) {
        // Calls the top-level function through its import alias; the unqualified name would
        // resolve to this member and recurse.
        probeRelayHost(relayBase, hostId)
    }

    @Throws(QualaTiaAccountException::class)
    suspend fun fetchProbedDesktops(relayBase: String? = null): List<AccountDesktop> = withContext(Dispatchers.IO) {
        // A 401 here clears the token inside requestObject and surfaces as "signed_out".
        val current = token ?: throw QualaTiaAccountException("signed_out")
        val registered = AccountDesktops.parse(
            requestObject("/api/account/desktop/host-configs", bearer = current),
        )
        val base = relayBase?.trim().orEmpty()
        // Probing runs only for a non-blank relay base and a non-empty list; otherwise the
        // registered list is returned as parsed.
        if (base.isNotEmpty() && registered.isNotEmpty()) {
            // coroutineScope returns only after every child coroutine started inside it has
            // finished.
            coroutineScope {
                probeDesktops(registered, base)
            }
        } else {
            registered
        }
    }

    @Throws(QualaTiaAccountException::class)
    suspend fun fetchDesktops(
        relayBase: String? = null,
        onlineLanHostIds: Set<String> = emptySet(),
        pairedHostIds: Set<String> = emptySet(),
    ): List<AccountDesktop> = withContext(Dispatchers.IO) {
        // Errors from the fetch, including "signed_out", propagate unchanged before deduplication.
        val registered = fetchProbedDesktops(relayBase = relayBase)
        AccountDesktops.deduplicate(
            desktops = registered,
            onlineLanHostIds = onlineLanHostIds,
            pairedHostIds = pairedHostIds,
        )
    }

    @Throws(QualaTiaAccountException::class)
    suspend fun deleteHostConfig(hostId: String): Unit = withContext(Dispatchers.IO) {
        // The alias avoids this member calling itself, as with probeRelayHost.
        deleteHostConfigRequest(hostId)
    }

    /** Fetches the saved hosts synced to the signed-in account. */
    @Throws(QualaTiaAccountException::class)
    suspend fun fetchSavedHosts(): List<QualaTiaSyncableHostProfile> = withContext(Dispatchers.IO) {
        val current = token ?: throw QualaTiaAccountException("signed_out")
        val json = requestObject("/api/account/desktop/saved-hosts", bearer = current)
        // A missing or non-array savedHosts yields an empty list rather than an error.
        parseSavedHostsList(json.value["savedHosts"])
    }

    /** Replace the account's saved named hosts with this full set. */
    @Throws(QualaTiaAccountException::class)
    suspend fun putSavedHosts(profiles: List<QualaTiaSyncableHostProfile>): List<QualaTiaSyncableHostProfile> =
        withContext(Dispatchers.IO) {
            val current = token ?: throw QualaTiaAccountException("signed_out")
            // The body replaces the whole set. profileId, name, origin and provisionKind are
            // always sent, while blank optional fields are left out of the map.
            val body = encodeObject(
                mapOf(
                    "profiles" to profiles.map { profile ->
                        buildMap<String, Any> {
                            put("profileId", profile.profileId)
                            put("name", profile.name)
                            put("origin", profile.origin)
                            put("provisionKind", profile.provisionKind)
                            if (profile.syncKey.isNotBlank()) put("syncKey", profile.syncKey)
                            if (profile.hostId.isNotBlank()) put("hostId", profile.hostId)
                            // A credential is sent only with a non-blank access token, and its
                            // deviceId falls back to profileId when blank.
                            if (profile.accessToken.isNotBlank()) {
                                put(
                                    "credential",
                                    mapOf(
                                        "deviceId" to profile.deviceId.ifBlank { profile.profileId },
                                        "accessToken" to profile.accessToken,
                                    ),
                                )
                            }
                            if (profile.lastConnectedAt.isNotBlank()) put("lastConnectedAt", profile.lastConnectedAt)
                            if (profile.updatedAt.isNotBlank()) put("updatedAt", profile.updatedAt)
                        }
                    },
                ),
            )
            val json = requestObject("/api/account/desktop/saved-hosts", method = "PUT", jsonBody = body, bearer = current)
            val saved = parseSavedHostsList(json.value["savedHosts"])
            // If the reply lists no saved hosts, the submitted profiles are returned instead of an
            // empty list.
            if (saved.isEmpty()) profiles else saved
        }

    /** Forget one saved named host on the account (best-effort). */
    suspend fun deleteSavedHost(profileId: String, hostId: String?, origin: String): Unit = withContext(Dispatchers.IO) {
        // With no stored token the call returns without a request, and runCatching below discards
        // every failure.
        val current = token ?: return@withContext
        val body = encodeObject(
            buildMap<String, String> {
                put("profileId", profileId)
                put("origin", origin)
                // A blank or null hostId is left out of the body.
                if (!hostId.isNullOrBlank()) put("hostId", hostId)
            },
        )
        runCatching {
            requestObject("/api/account/desktop/saved-hosts", method = "DELETE", jsonBody = body, bearer = current)
        }
    }

    /**
     * Entries need a profileId or an origin. With only an origin, profileId takes the origin's
     * value, so {"origin":"o"} gives profileId "o". Blank name and provisionKind fall back to the
     * literals shown.
     */
    private fun parseSavedHostsList(node: JsonValue?): List<QualaTiaSyncableHostProfile> =
        node?.asArray()?.value.orEmpty().mapNotNull { entry ->
            val obj = entry.asObject() ?: return@mapNotNull null
            val profileId = obj.value["profileId"]?.asText()?.trim().orEmpty()
            val origin = obj.value["origin"]?.asText()?.trim().orEmpty()
            if (profileId.isEmpty() && origin.isEmpty()) return@mapNotNull null
            val credential = obj.value["credential"]?.asObject()?.value
            QualaTiaSyncableHostProfile(
                syncKey = obj.value["syncKey"]?.asText()?.trim().orEmpty(),
                profileId = profileId.ifEmpty { origin },
                hostId = obj.value["hostId"]?.asText()?.trim().orEmpty(),
                name = obj.value["name"]?.asText()?.trim().orEmpty().ifEmpty { "Dimo 电脑" },
                origin = origin,
                provisionKind = obj.value["provisionKind"]?.asText()?.trim().orEmpty().ifEmpty { "http" },
                deviceId = credential?.get("deviceId")?.asText()?.trim().orEmpty(),
                accessToken = credential?.get("accessToken")?.asText()?.trim().orEmpty(),
                lastConnectedAt = obj.value["lastConnectedAt"]?.asText()?.trim().orEmpty(),
                updatedAt = obj.value["updatedAt"]?.asText()?.trim().orEmpty(),
            )
        }

    /**
     * Blocking. The suspend callers reach it from Dispatchers.IO; the private device-login helpers
     * are called from those same IO blocks.
     */
    @Throws(QualaTiaAccountException::class)
    internal fun requestObject(
        path: String,
        method: String = "GET",
        jsonBody: String? = null,
        bearer: String? = null,
        client: OkHttpClient = http,
    ): JsonValue.Object {
        // The path gets a leading slash if it lacks one, so "api/x" and "/api/x" build the same
        // URL.
        val url = SITE_BASE_URL + if (path.startsWith("/")) path else "/$path"
        val builder = Request.Builder().url(url)
        // The Authorization header is added only for a non-blank bearer, and the 401 handling
        // below depends on the same check.
        bearer?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        // This when has no else branch, so a method string not listed here leaves the builder at
        // OkHttp's default GET.
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post((jsonBody ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
            "DELETE" -> if (jsonBody != null) {
                builder.delete(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
            } else {
                builder.delete()
            }
            "PUT" -> builder.put((jsonBody ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        // Any failure to execute, whether DNS, connect, timeout or anything else thrown, becomes
        // the single code "network".
        val response = try {
            client.newCall(builder.build()).execute()
        } catch (_: Throwable) {
            throw QualaTiaAccountException("network")
        }
        // use closes the response on every path, including the throws below.
        return response.use { resp ->
            if (bearer?.isNotBlank() == true && resp.code == 401) {
                token = null
                throw QualaTiaAccountException("signed_out")
            }
            val bodyText = resp.body?.string().orEmpty()
            // A body that is not JSON, or is JSON but not an object, leaves parsed null instead of
            // throwing.
            val parsed = runCatching { JsonValue.parse(bodyText) as? JsonValue.Object }.getOrNull()
            val errorCode = parsed?.value?.get("error")?.asText().orEmpty()
            // 404, 405 and 501 with no "error" field become "unsupported", so a plain 404 HTML
            // page maps there rather than to "http_404".
            if (errorCode.isEmpty() && resp.code in UNSUPPORTED_STATUSES) {
                throw QualaTiaAccountException("unsupported")
            }
            // A 500 with an empty body becomes "http_500". A 200 whose body is not a JSON object
            // also fails, as "http_200".
            if (!resp.isSuccessful || parsed == null) {
                throw QualaTiaAccountException(
                    code = errorCode.ifEmpty { "http_${resp.code}" },
                    fields = parsed?.value?.get("fields")?.asArray()?.value?.mapNotNull { it.asText() }.orEmpty(),
                    retryAfter = parsed?.value?.get("retryAfter")?.asNumber()?.toInt(),
                )
            }
            parsed
        }
    }

    companion object {
        const val LOGIN_CODE_COOLDOWN_SECONDS: Int = 60
        const val PRIVACY_PATH: String = "/docs/privacy"
        private const val PREF_TOKEN_KEY: String = "qualatia.account.token"
        /**
         * Number of token polls after the decide call in signInWithSiteSession.
         */
        private const val DECIDED_TOKEN_ATTEMPTS: Int = 4
        /**
         * Consulted only when the reply carries no "error" code.
         */
        private val UNSUPPORTED_STATUSES = setOf(404, 405, 501)

        /**
         * DIMO_SITE_URL wins over QUALATIA_SITE_URL. A blank value, or one made only of slashes,
         * falls back to the default.
         */
        val SITE_BASE_URL: String =
            (System.getenv("DIMO_SITE_URL") ?: System.getenv("QUALATIA_SITE_URL"))
                ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
                ?: "https://companion-site.example"

        /**
         * Re-exposes the pairing client's default relay base so account callers need not import
         * PairingClient.
         */
        val DEFAULT_OFFICIAL_RELAY_BASE: String = PairingClient.DEFAULT_OFFICIAL_RELAY_BASE

        /**
         * Locale.US keeps the dot as decimal separator: 1_234_567 micro gives "1.23".
         */
        fun formatCredits(micro: Long): String = String.format(Locale.US, "%.2f", micro / 1_000_000.0)

        /**
         * Picks the largest unit the value reaches, for example 1_500 gives "1.5K" and 2_340_000
         * gives "2.3M". Values under 1_000, negatives included, are printed as plain integers.
         */
        fun formatCompact(value: Long): String = when {
            value >= 1_000_000_000 -> String.format(Locale.US, "%.1fB", value / 1_000_000_000.0)
            value >= 1_000_000 -> String.format(Locale.US, "%.1fM", value / 1_000_000.0)
            value >= 1_000 -> String.format(Locale.US, "%.1fK", value / 1_000.0)
            else -> value.toString()
        }
    }
}
