/*
 * Relay assignment pairing a public origin with a relay host and port.
 */
package dev.qualatia.companion

data class AssignedRelayServer(
    val publicOrigin: String = "",
    val relayHost: String = "",
    val relayPort: Int = 0,
)
