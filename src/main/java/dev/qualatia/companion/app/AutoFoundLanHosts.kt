package dev.qualatia.companion.app

import dev.qualatia.companion.DiscoveredLanHost
import dev.qualatia.companion.PairingClient

/** Quick LAN discovery for UI autofind; empty when discovery fails. */
internal suspend fun autoFoundLanHosts(emulator: Boolean): List<DiscoveredLanHost> = runCatching {
    // Any exception from discovery yields an empty list instead of propagating.
    PairingClient.discoverLanHosts(emulator = emulator)
}.getOrDefault(emptyList())
