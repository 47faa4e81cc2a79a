/*
 * After waiting delayMs, clears both the error and the notice from state.
 */
package dev.qualatia.companion.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

suspend fun CompanionModel.scheduleAutoDismissNotice(delayMs: Long) {
  delay(delayMs)
  _state.update { it.copy(error = null, notice = null) }
}
