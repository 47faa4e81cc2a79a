/*
 * Tries each invitation origin in probe order and returns the first successful redeem together
 * with every origin tried. A mobile-device conflict aborts at once, and any other failure moves on
 * to the next origin. Once all origins have failed, it chooses which error to throw.
 */
package dev.qualatia.companion

import java.io.IOException

/**
 * Redeems an invitation by trying its Host origins in probe order.
 */
class PairingCoordinator(
    private val client: PairingClient = PairingClient(),
    private val api: HostApi = HostApi(UrlConnectionTransport()),
) {
    fun redeemInvitation(invitation: PairingInvitation, deviceName: String, replaceExistingMobile: Boolean = false): PairingResult {
        var last: Exception? = null
        // First failure from an origin that is not local-only, preferred when reporting.
        var firstRemote: Exception? = null
        val tried = mutableListOf<String>()
        var reachedHost = false
        val origins = OriginOrder.probeOrder(invitation.reachability, lastSuccess = null)
        for (origin in origins) {
            tried.add(origin.value)
            try {
                val mobile = client.redeem(origin, invitation.pairingToken, deviceName, replaceExistingMobile)
                // Prefer invitation host_id; fall back to Host-origin-keyed primary.
                val primaryId = invitation.hostId?.ifBlank { null } ?: "host:${origin.value}"
                return PairingResult(primaryId, mobile, tried)
            } catch (e: MobileDeviceConflictException) {
                throw e
            } catch (e: Exception) {
                last = e
                // An IOException counts as not reaching the origin; any other exception, such as
                // an error reply, means a host answered.
                if (e !is IOException) {
                    reachedHost = true
                }
                if (firstRemote == null &&
                    !origin.value.contains("[fd", ignoreCase = true) &&
                    !origin.value.contains("127.0.0.1") &&
                    !origin.value.contains("localhost", ignoreCase = true)
                ) {
                    firstRemote = e
                }
            }
        }
        // The local-network error is thrown only when no host answered and every origin is local.
        // With no origins at all, the loop is skipped and the generic PairingException is thrown.
        if (!reachedHost && origins.isNotEmpty() && origins.all { it.isLocalNetwork }) {
            throw LocalNetworkUnreachableException()
        }
        throw firstRemote ?: last ?: PairingException("无法到达 Host")
    }
}
