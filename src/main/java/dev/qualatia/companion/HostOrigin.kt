package dev.qualatia.companion

import java.net.URI

/**
 * A host's base URL: scheme, host, port and, behind a relay, a path such as /t/<hostId>. The value
 * has no trailing slash, so API paths are appended as they are.
 */
data class HostOrigin(val value: String) {
    fun resolve(path: String): String = value + path

    /** Loopback or a private LAN address, never a relay route. */
    val isLocalNetwork: Boolean get() = OriginOrder.originPriority(value, null) <= 10

    companion object {
        /** Throws on anything but an http(s) URL with a host. */
        fun parse(raw: String): HostOrigin {
            val uri = URI(raw.trim())
            val scheme = uri.scheme?.lowercase()
            require((scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()) { "Not a host origin: $raw" }
            val port = if (uri.port >= 0) ":${uri.port}" else ""
            return HostOrigin("$scheme://${uri.host.lowercase()}$port${uri.rawPath.orEmpty().trimEnd('/')}")
        }
    }
}
