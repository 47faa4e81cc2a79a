package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue
import dev.qualatia.remote.v1.ServerCapabilities

/** Reads GET /api/v1/capabilities; a body that is not an object throws. */
fun parseServerCapabilities(body: String): ServerCapabilities {
    val root = JsonValue.parse(body) as JsonValue.Object
    return ServerCapabilities(
        protocol_version = root.textOrEmpty("protocol_version"),
        server_version = root.textOrEmpty("server_version"),
        capabilities = root.arrOrNull("capabilities").orEmpty().mapNotNull { it.asText() },
    )
}

/** The host's reachability list from the same body; entries with a bad origin are dropped. */
fun parseServerReachability(body: String): List<ReachabilityTarget> {
    val root = JsonValue.parse(body) as JsonValue.Object
    return root.arrOrNull("reachability").orEmpty().mapNotNull { item ->
        val obj = item.asObject() ?: return@mapNotNull null
        val origin = runCatching { HostOrigin.parse(obj.textOrEmpty("origin")) }.getOrNull() ?: return@mapNotNull null
        ReachabilityTarget(origin, obj.textOrNull("kind") ?: "unknown")
    }
}
