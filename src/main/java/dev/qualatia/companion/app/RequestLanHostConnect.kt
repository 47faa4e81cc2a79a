package dev.qualatia.companion.app

import android.os.Build

import dev.qualatia.companion.AccountLinkException
import dev.qualatia.companion.DeviceConnectRequestResult
import dev.qualatia.companion.HostOrigin

/**
 * Requests a LAN connect carrying the account token. If the account link is
 * rejected, the request is retried once without the account token.
 */
internal suspend fun requestLanHostConnect(
  model: CompanionModel,
  accountToken: String?,
  origin: HostOrigin,
  replaceExistingMobile: Boolean,
): Result<DeviceConnectRequestResult> {
  var failure: Result<DeviceConnectRequestResult> = runCatching {
    model.pairingClient.requestConnect(
      hostOrigin = origin,
      deviceLabel = Build.MODEL.ifBlank { "Android Companion" },
      replaceExistingMobile = replaceExistingMobile,
      accountToken = accountToken,
    )
  }
  // Retry only when a token was sent and the link was rejected; other failures, or rejections
  // without a token, return unchanged.
  if (accountToken != null && failure.exceptionOrNull() is AccountLinkException) {
    failure = runCatching {
      model.pairingClient.requestConnect(
        hostOrigin = origin,
        deviceLabel = Build.MODEL.ifBlank { "Android Companion" },
        replaceExistingMobile = replaceExistingMobile,
        accountToken = null,
      )
    }
  }
  // Holds the retry's outcome whenever the retry ran, success or failure.
  return failure
}
