/*
 * A parsed invitation whose origins() returns its targets in probe order, or throws
 * IllegalStateException when there are none.
 */
package dev.qualatia.companion

data class PairingInvitation(
    val hostId: String?,
    val preset: String?,
    val expiresAt: String?,
    val pairingId: String?,
    val pairingToken: String,
    val reachability: List<ReachabilityTarget>,
) {
    fun origins(): List<HostOrigin> {
        val primary = OriginOrder.probeOrder(reachability, lastSuccess = null)
        if (primary.isEmpty()) error("Invitation has no reachable origin")
        return primary
    }
}
