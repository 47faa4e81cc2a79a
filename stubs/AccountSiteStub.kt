// Stand-in for the account site (a sign-in service, so only a plain stand-in): the /api/auth/*
// login flows (password, e-mailed code, desktop start/decide/token polling, logout), the
// /api/modelrouter/desktop overview, host-configs and saved-hosts, all from the accounts it holds.
// The code it would e-mail is readable through lastCode(), and approveDesktopLogin() does what a
// browser does after an OAuth sign-in. Requests under /api/mobile/ go to the update server.
package dev.qualatia.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class AccountSiteStub(private val updates: UpdateServerStub? = null) : StubServer() {
    class Account(val email: String, var password: String, var tier: String, var balanceMicro: Long) {
        val id: String = newId("user_")
        /** "active", "suspended" or "banned". */
        var status = "active"
        internal val createdAt = isoNow()
        internal val hostConfigs = mutableListOf<JSONObject>()
        internal var savedHosts = JSONArray()
    }

    private class DesktopLogin(val id: String, val verifier: String, val expiresAt: Long) {
        var account: Account? = null
        var denied = false
        var token: String? = null
    }

    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val cookies = mutableMapOf<String, Account>()
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    private val failures = mutableMapOf<String, Int>()
    private val desktopLogins = linkedMapOf<String, DesktopLogin>()

    /** Relay server the site assigns to signed-in accounts (e.g. the desktop host stand-in's origin). */
    @Volatile var relayOrigin: String? = null

    @Synchronized
    fun addAccount(email: String, password: String, tier: String = "regular", balanceMicro: Long = 0): Account =
        Account(email, password, tier, balanceMicro).also { accounts += it }

    /** The login code last "sent" to [target]. */
    @Synchronized
    fun lastCode(target: String): String? = codes[target.trim().lowercase()]?.first

    /** What the browser does after an OAuth sign-in as [email]: approves a desktop login (the latest by default). */
    @Synchronized
    fun approveDesktopLogin(email: String, requestId: String? = null) {
        val login = (requestId?.let { desktopLogins[it] } ?: desktopLogins.values.lastOrNull()) ?: error("no desktop login")
        login.account = find(email) ?: error("no account $email")
    }

    /** The desktop program signed in as [email] registers its host with the account. */
    @Synchronized
    fun linkDesktop(email: String, hostId: String, hostName: String) {
        val account = find(email) ?: error("no account $email")
        account.hostConfigs.removeAll { it.str("hostId") == hostId }
        account.hostConfigs += json(
            "kind" to "local", "hostId" to hostId, "hostName" to hostName,
            "osType" to System.getProperty("os.name"), "osArch" to System.getProperty("os.arch"), "lastSeenAt" to isoNow(),
        )
    }

    /** The account an account token belongs to (what a host asks the site when it verifies a phone). */
    @Synchronized
    fun accountIdForToken(token: String): String? = tokens[token]?.id

    @Synchronized
    override fun serve(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        if (path.startsWith("/api/mobile/") && updates != null) return updates.serve(request)
        newCookie = null
        return try {
            jsonResponse(200, route(request.method!!, path, request))
                .apply { newCookie?.let { setHeader("Set-Cookie", "site_session=$it; Path=/; HttpOnly") } }
        } catch (e: HttpError) {
            jsonResponse(e.status, e.body)
        }
    }

    private fun route(method: String, path: String, request: RecordedRequest): JSONObject {
        val body = request.jsonBody()
        return when ("$method $path") {
            "POST /api/auth/code" -> sendCode(body.optString("target"))
            "POST /api/auth/login" -> json("ok" to true, "user" to user(login(body)))
            "POST /api/auth/desktop/start" -> newId("dl_").let { id ->
                desktopLogins[id] = DesktopLogin(id, newId("v_"), System.currentTimeMillis() + 300_000)
                json("requestId" to id, "verifier" to desktopLogins.getValue(id).verifier,
                    "verifyUrl" to "$origin/device/verify?request=$id", "expiresIn" to 300, "interval" to 1)
            }
            "POST /api/auth/desktop/decide" -> {
                val account = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
                    .firstNotNullOfOrNull { cookies[it.removePrefix("site_session=")] }
                    ?: throw HttpError(401, "", json("error" to "signed_out"))
                val login = desktopLogins[body.optString("requestId")] ?: throw HttpError(404, "", json("error" to "not_found"))
                if (body.optBoolean("approve")) login.account = account else login.denied = true
                json("ok" to true)
            }
            "POST /api/auth/desktop/token" -> {
                val login = desktopLogins[body.optString("requestId")]?.takeIf { it.verifier == body.optString("verifier") }
                    ?: throw HttpError(404, "", json("error" to "not_found"))
                val account = login.account
                when {
                    login.denied -> json("status" to "denied")
                    account != null -> json("status" to "approved", "token" to (login.token ?: newId("acct_").also { login.token = it; tokens[it] = account }))
                    System.currentTimeMillis() > login.expiresAt -> json("status" to "expired")
                    else -> json("status" to "pending", "interval" to 1)
                }
            }
            "POST /api/auth/logout" -> json("ok" to (tokens.remove(bearer(request)) != null))
            "GET /api/modelrouter/desktop" -> signedIn(request).let { account ->
                json("user" to user(account), "balanceMicro" to account.balanceMicro, "serverNow" to isoNow(),
                    "assignedRelayServer" to relayOrigin?.let { json("publicOrigin" to it) })
            }
            "GET /api/account/desktop/host-configs" -> json("hosts" to signedIn(request).hostConfigs)
            "DELETE /api/account/desktop/host-configs" -> signedIn(request).let { account ->
                val raw = body.optString("hostId").removePrefix("host:")
                json("ok" to account.hostConfigs.removeAll { it.str("hostId") == raw })
            }
            "GET /api/account/desktop/saved-hosts" -> json("savedHosts" to signedIn(request).savedHosts)
            "PUT /api/account/desktop/saved-hosts" -> signedIn(request).let { account ->
                account.savedHosts = JSONArray(body.optJSONArray("profiles").objects().map { profile ->
                    profile.apply {
                        if (str("syncKey").isNullOrBlank()) put("syncKey", optString("profileId"))
                        put("updatedAt", isoNow())
                    }
                })
                json("savedHosts" to account.savedHosts)
            }
            "DELETE /api/account/desktop/saved-hosts" -> signedIn(request).let { account ->
                val kept = account.savedHosts.objects().filter { it.optString("profileId") != body.optString("profileId") }
                json("ok" to (kept.size < account.savedHosts.length())).also { account.savedHosts = JSONArray(kept) }
            }
            else -> throw HttpError(404, "", JSONObject())
        }
    }

    private fun sendCode(target: String): JSONObject {
        val key = target.trim().lowercase()
        find(key) ?: throw HttpError(404, "", json("error" to if ('@' in key) "email_not_found" else "phone_not_found", "fields" to listOf("target")))
        val waited = (System.currentTimeMillis() - (codes[key]?.second ?: 0L)) / 1000
        if (waited < 60) throw HttpError(429, "", json("error" to "cooldown", "retryAfter" to 60 - waited))
        codes[key] = (100_000 + java.security.SecureRandom().nextInt(900_000)).toString() to System.currentTimeMillis()
        return json("retryAfter" to 60)
    }

    /** Checks a password or code login; a session cookie then authorises the desktop start/decide calls. */
    private fun login(body: JSONObject): Account {
        val key = body.optString("login").trim().lowercase()
        if ((failures[key] ?: 0) >= 5) throw HttpError(429, "", json("error" to "rate", "retryAfter" to 60))
        val account = find(key)
        val codeMode = body.optString("mode") == "code"
        val ok = account != null && if (codeMode) codes[key]?.first == body.optString("code") else account.password == body.optString("password")
        if (!ok) {
            failures[key] = (failures[key] ?: 0) + 1
            if (account == null && codeMode) throw HttpError(404, "", json("error" to "email_not_found", "fields" to listOf("email")))
            throw HttpError(401, "", json("error" to "credentials", "fields" to listOf(if (codeMode) "code" else "password")))
        }
        account!!
        if (account.status != "active") throw HttpError(403, "", json("error" to account.status))
        failures.remove(key)
        if (codeMode) codes.remove(key)
        newCookie = newId("").also { cookies[it] = account }
        return account
    }

    private var newCookie: String? = null

    private fun user(account: Account) = json(
        "id" to account.id, "email" to account.email, "username" to account.email.substringBefore('@'),
        "displayName" to account.email.substringBefore('@'), "tier" to account.tier, "createdAt" to account.createdAt,
    )

    private fun find(login: String) = accounts.firstOrNull { it.email.equals(login.trim(), ignoreCase = true) }

    private fun bearer(request: RecordedRequest) = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()

    private fun signedIn(request: RecordedRequest): Account =
        tokens[bearer(request)] ?: throw HttpError(401, "", json("error" to "signed_out"))
}
