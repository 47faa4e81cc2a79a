/*
 * Wraps the model's desktop reconnect retry as a no-argument function value.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.app.CompanionModel

private class RetryDesktopConnectAction(
  private val model: CompanionModel,
) :() -> Unit {
  override fun invoke() {
    model.retryDesktopConnect()
  }
}
