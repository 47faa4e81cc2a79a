// Stand-in for the app's update server: GET /api/mobile/releases/latest answered from the
// release it is given (its APK's size and SHA-256 computed here), and the APK download. It runs on
// its own or behind the account site stand-in, since the app reaches both through SITE_BASE_URL.
package dev.qualatia.stubs

import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class UpdateServerStub : StubServer() {
    private class Release(
        val version: String, val build: Int, val apk: ByteArray, val forceUpdate: Boolean,
        val changelog: String, val publishedAt: String = isoNow(),
    )

    @Volatile private var release: Release? = null

    /** The release on offer (the latest one the server knows). */
    fun setRelease(version: String, build: Int, apk: ByteArray, forceUpdate: Boolean = false, changelog: String = "") {
        release = Release(version, build, apk, forceUpdate, changelog)
    }

    override fun serve(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val r = release
        val apkPath = "/api/mobile/releases/android-${r?.build}.apk"
        return when {
            url.encodedPath == "/api/mobile/releases/latest" -> {
                if (r == null || url.queryParameter("platform") != "android") return jsonResponse(200, json("hasUpdate" to false))
                val build = url.queryParameter("build")?.toIntOrNull() ?: 0
                val newer = r.build > build || r.build == build && compareVersions(r.version, url.queryParameter("version").orEmpty()) > 0
                val sha = MessageDigest.getInstance("SHA-256").digest(r.apk).joinToString("") { "%02x".format(it) }
                jsonResponse(200, json("hasUpdate" to newer, "release" to json(
                    "id" to "android-${r.build}", "version" to r.version, "buildNumber" to r.build,
                    "changelog" to r.changelog, "forceUpdate" to r.forceUpdate, "publishedAt" to r.publishedAt,
                    "apkUrl" to "http://${request.getHeader("Host")}$apkPath", "apkSize" to r.apk.size, "apkSha256" to sha,
                )))
            }
            r != null && url.encodedPath == apkPath -> MockResponse().setHeader("content-type", "application/vnd.android.package-archive").setBody(Buffer().write(r.apk))
            else -> jsonResponse(404, json("message" to "no such release file"))
        }
    }

    private fun compareVersions(a: String, b: String): Int {
        val pa = a.removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
