package dev.qualatia.remote.v1

/** What GET /api/v1/capabilities reports; the protocol's major version must match the app's. */
data class ServerCapabilities(
    val protocol_version: String,
    val server_version: String,
    val capabilities: List<String>,
)
