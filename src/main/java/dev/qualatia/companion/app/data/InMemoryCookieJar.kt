/*
 * Holds OkHttp cookies only in process memory, so nothing survives once the jar is discarded. Both
 * methods synchronize on the jar instance.
 */
package dev.qualatia.companion.app.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class InMemoryCookieJar : CookieJar {
    private val cookies = mutableListOf<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // An incoming cookie replaces any kept cookie with the same name, domain and path,
        // whatever the response url.
        this.cookies.removeAll { old ->
            cookies.any { nw ->
                nw.name == old.name && nw.domain == old.domain && nw.path == old.path
            }
        }
        this.cookies += cookies
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are purged lazily, and only when a request loads cookies.
        cookies.removeAll { it.expiresAt < now }
        return cookies.filter { cookie -> cookie.matches(url) }
    }
}
