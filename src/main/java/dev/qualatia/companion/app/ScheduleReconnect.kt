/*
 * After delayMs, force-reconnects the selected profile and counts the attempt; does nothing when
 * no profile is selected.
 */
package dev.qualatia.companion.app

import kotlinx.coroutines.delay

suspend fun CompanionModel.scheduleReconnect(delayMs: Long) {
  delay(delayMs)
  val profile = selectedProfile() ?: return
  reconnectAttempt += 1
  connect(profile, force = true)
}
