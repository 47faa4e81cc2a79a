package dev.qualatia.companion

import java.net.URI
import java.net.URLEncoder

/**
 * Pure request-body/URL builders for the login and device-trust flows,
 * kept free of network access.
 */
object AccountAuthRequests {

    /**
     * The password is sent untrimmed, so leading or trailing spaces stay part of it, while login
     * is trimmed.
     */
    fun passwordLogin(login: String, password: String): String = encodeObject(
        mapOf(
            "mode" to "password",
            "login" to login.trim(),
            "password" to password,
        ),
    )

    fun codeLogin(login: String, code: String): String = encodeObject(
        mapOf(
            "mode" to "code",
            "login" to login.trim(),
            "code" to code.trim(),
        ),
    )

    /** Requests a one-time login code for the given target. */
    fun sendLoginCode(target: String): String = encodeObject(
        mapOf("target" to target.trim(), "purpose" to "login"),
    )

    /** Starts a device-trust request for [deviceName] with an empty hostId. */
    fun deviceStart(deviceName: String): String = encodeObject(
        mapOf(
            "deviceName" to deviceName,
            "hostId" to "",
            "nextPath" to "/account",
        ),
    )

    /**
     * This body always approves; no rejecting variant is built here.
     */
    fun deviceDecide(requestId: String): String = encodeObject(
        mapOf("requestId" to requestId, "approve" to true),
    )

    fun deviceToken(requestId: String, verifier: String): String = encodeObject(
        mapOf("requestId" to requestId, "verifier" to verifier),
    )

    /** Builds the OAuth start URL, passing the path and query of [verifyUrl]
     *  as the URL-encoded `next` parameter. */
    fun oauthStartUrl(siteBaseUrl: String, provider: String, verifyUrl: String): String {
        val uri = URI(verifyUrl)
        // Scheme, host and port are dropped, so next is a site-relative path; rawPath keeps
        // existing escapes, which are encoded again below.
        val path = uri.rawPath
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        // Form encoding also escapes '/', '?' and '=': "/device/verify?id=7" becomes
        // "%2Fdevice%2Fverify%3Fid%3D7".
        val encodedNext = URLEncoder.encode("$path$query", "UTF-8")
        return "$siteBaseUrl/api/auth/oauth/$provider/start?next=$encodedNext"
    }
}
