package dev.qualatia.companion.app

import dev.qualatia.companion.app.data.QualaTiaAccountException
import dev.qualatia.companion.app.data.QualaTiaDeviceLogin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Drive the device-code poll loop until authorized, failed, or expired. */
internal suspend fun CompanionModel.pollOAuthLoginLoop(expiresAtMs: Long, login: QualaTiaDeviceLogin) {
    // Expiry or cancellation ends the loop silently.
    while (currentCoroutineContext().isActive && System.currentTimeMillis() < expiresAtMs) {
        // The wait comes before every poll, so the first poll waits a full interval; interval is
        // seconds, e.g. 5 → 5000 ms.
        delay(login.interval * 1000L)
        try {
            val ok = accountRepo.pollDeviceLogin(login)
            if (ok) {
                completeAccountLogin()
                bringAppToForeground()
                return
            }
        } catch (e: QualaTiaAccountException) {
            // Transport error while polling is transient; stop only on definitive failures.
            if (e.code != "network") break
        }
    }
}
