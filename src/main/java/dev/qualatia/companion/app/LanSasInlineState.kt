/*
 * Each value is one of two states for a discovered LAN host: connecting, or awaiting approval with
 * a SAS code and a host name.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.DiscoveredLanHost

/** Inline LAN SAS band state. */
sealed interface LanSasInlineState {
    data class Connecting(val host: DiscoveredLanHost) : LanSasInlineState
    data class AwaitingApproval(
        val host: DiscoveredLanHost,
        val sasCode: String,
        val hostName: String,
    ) : LanSasInlineState
}
