/*
 * Answers a pending permission request, then clears it from the cached session so the timeline
 * stops showing it as pending, and finally resyncs from the host.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.PendingKind
import dev.qualatia.companion.TimelineTone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CompanionModel.respondPermission(
  conversationId: String,
  permissionId: String,
  optionId: String?,
  persist: Boolean,
  onDone: () -> Unit,
) {
  try {
    // Poll more often for the next 30 seconds.
    boostPollingUntil = System.currentTimeMillis() + 30000L
    val (origin, token) = live()
    // The request runs on the IO dispatcher; if it throws, the cached prompt and rows stay as they
    // were and fail reports the error.
    withContext(Dispatchers.IO) { respondPermissionOnIo(origin, token, conversationId, permissionId, optionId, persist) }
    val session = sessions[conversationId]
    if (session != null) {
      // The prompt is cleared only if it is still the one answered, so a newer prompt survives.
      if (session.permissionPrompt?.id == permissionId) session.permissionPrompt = null
      session.rows.replaceAll { row ->
        if (row.pendingKind == PendingKind.Permission && row.pendingId == permissionId) {
          row.copy(tone = TimelineTone.Quiet, pendingKind = null)
        } else {
          row
        }
      }
      publishTimeline(session)
    }
    syncConversationTimeline(conversationId)
  } catch (failure: Throwable) {
    fail(failure)
  }
  // onDone runs after both success and failure.
  onDone()
}
