/*
 * Sends one connect request to the host under the device's label, passing the account token
 * through unchanged and wrapping the result or any thrown error in a Result.
 */
package dev.qualatia.companion.app

import android.os.Build

import dev.qualatia.companion.DeviceConnectRequestResult
import dev.qualatia.companion.HostOrigin

internal suspend fun requestDesktopConnect(
  model: CompanionModel,
  origin: HostOrigin,
  replaceExistingMobile: Boolean,
  accountToken: String?,
): Result<DeviceConnectRequestResult> = runCatching {
  model.pairingClient.requestConnect(
    hostOrigin = origin,
    deviceLabel = Build.MODEL.ifBlank { "Android Companion" },
    replaceExistingMobile = replaceExistingMobile,
    accountToken = accountToken,
  )
}
