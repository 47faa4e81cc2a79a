package dev.qualatia.companion.app

import dev.qualatia.companion.DiscoveredLanHost
import dev.qualatia.companion.PairingClient

/**
 * Discovers LAN hosts for the desktop-auth screen. Returns an empty list on any failure.
 */
internal suspend fun scanLanHostsForDesktop(emulator: Boolean): List<DiscoveredLanHost> =
  runCatching { PairingClient.discoverLanHosts(emulator = emulator) }.getOrDefault(emptyList())
