/*
 * Polls the pairing client once for an earlier connect request's status by its request id, turning
 * any exception into null.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.DeviceConnectRequestResult
import dev.qualatia.companion.HostOrigin

internal suspend fun pollDesktopConnect(
  model: CompanionModel,
  origin: HostOrigin,
  description: DeviceConnectRequestResult,
): DeviceConnectRequestResult? = runCatching {
  model.pairingClient.pollConnect(origin, description.requestId)
}.getOrNull()
