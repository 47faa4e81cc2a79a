package dev.qualatia.companion.app

import dev.qualatia.companion.DiscoveredLanHost
import dev.qualatia.companion.PairingClient

/** Discovers hosts on the local network, yielding an empty list when discovery fails. */
internal class CompanionModelDiscoverHosts(
    private val emulator: Boolean
) {
    suspend fun run(): List<DiscoveredLanHost> {
        return try {
            PairingClient.discoverLanHosts(
                emulator = emulator
            )
        } catch (e: Throwable) {
            // Any failure gives the same result as finding no hosts.
            emptyList()
        }
    }
}
