package dev.qualatia.companion

/** Read timeout: 60s for non-GET requests, shorter for GETs (15s on a private LAN). */
fun requestReadTimeoutMs(method: String, isPrivateLan: Boolean): Int = when {
    // Compared case-insensitively; every other method, HEAD included, gets 60s.
    method.equals("GET", ignoreCase = true) -> if (isPrivateLan) 15_000 else 20_000
    else -> 60_000
}
