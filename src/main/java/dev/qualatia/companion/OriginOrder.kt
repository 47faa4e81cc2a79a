/*
 * Builds the order in which a host's origins are tried. Origins from the targets, a parseable last
 * success and a loopback origin on the first target's port go into one map keyed by origin text,
 * so each origin appears once. They are then sorted by a score where lower is tried first, and
 * ties keep insertion order because sortedBy is stable.
 */
package dev.qualatia.companion

/**
 * Stable probe ordering for HostOrigin list.
 */
object OriginOrder {
    /** Lower score = probed first. */
    fun probeOrder(targets: List<ReachabilityTarget>, lastSuccess: String?): List<HostOrigin> {
        val byValue = LinkedHashMap<String, HostOrigin>()
        for (target in targets) {
            byValue[target.origin.value] = target.origin
        }
        lastSuccess?.let { raw ->
            runCatching { HostOrigin.parse(raw) }.getOrNull()?.let { sticky ->
                byValue[sticky.value] = sticky
            }
        }
        targets.firstOrNull()?.origin?.value?.let { primary ->
            val m = Regex(":(\\d+)$").find(primary)
            if (m != null) {
                val localhost = "http://127.0.0.1:${m.groupValues[1]}"
                runCatching { HostOrigin.parse(localhost) }.getOrNull()?.let { loc ->
                    if (!byValue.containsKey(loc.value)) {
                        byValue[loc.value] = loc
                    }
                }
            }
        }

        val last = lastSuccess?.let { runCatching { HostOrigin.parse(it) }.getOrNull() }
        return byValue.values
            .sortedBy { originPriority(it.value, last?.value) }
            .distinctBy { it.value }
    }

    internal fun originPriority(url: String, lastSuccess: String?): Int {
        val lower = url.lowercase()
        val secure = lower.startsWith("https://") || lower.contains("/t/")
        lastSuccess?.let { if (url == it && !secure) return@originPriority 0 }

        if (Regex("^https?://198\\.1[89]\\.").containsMatchIn(lower)) return 60
        if (lower.contains("://[fd") || lower.contains("://[fe80")) return 50
        if (lower.contains("://127.0.0.1") || lower.contains("://localhost")) return 5
        if (Regex("^https?://(192\\.168\\.|10\\.|172\\.(1[6-9]|2\\d|3[0-1])\\.)")
                .containsMatchIn(lower)
        ) {
            return 10
        }
        if (!secure && lower.startsWith("http://")) return 15
        if (lastSuccess != null && url == lastSuccess) return 25
        if (lower.startsWith("https://")) return 30
        return 40
    }
}
