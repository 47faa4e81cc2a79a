/*
 * Sends one connect request that never carries an account token, returning the result or any
 * thrown error as a Result.
 */
package dev.qualatia.companion.app

import android.os.Build

import dev.qualatia.companion.DeviceConnectRequestResult
import dev.qualatia.companion.HostOrigin

internal suspend fun requestDesktopConnectUnauth(
  model: CompanionModel,
  origin: HostOrigin,
  replaceExistingMobile: Boolean,
): Result<DeviceConnectRequestResult> = runCatching {
  model.pairingClient.requestConnect(
    hostOrigin = origin,
    deviceLabel = Build.MODEL.ifBlank { "Android Companion" },
    replaceExistingMobile = replaceExistingMobile,
    accountToken = null,
  )
}
