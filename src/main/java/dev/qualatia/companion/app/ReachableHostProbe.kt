package dev.qualatia.companion.app

import dev.qualatia.companion.DiscoveredLanHost
import dev.qualatia.companion.PairingClient
import dev.qualatia.companion.app.data.HostProfile

/**
 * Probe the host's health at [rawOrigin]. The profile's host id is expected unless it is a
 * placeholder id starting with "host:".
 */
suspend fun reachableHostProbe(rawOrigin: String, currentProfile: HostProfile): DiscoveredLanHost? {
    // Placeholder ids starting with "host:" are sent as null rather than matched; timeout is five
    // seconds.
    return PairingClient.probeHostHealth(
        rawOrigin = rawOrigin,
        timeoutMs = 5_000,
        expectedHostId = currentProfile.hostId.takeIf { !it.startsWith("host:") },
    )
}
