/*
 * Sends a permission answer to api; a null optionId and the persist flag pass through unchanged.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

internal fun CompanionModel.respondPermissionOnIo(
  origin: HostOrigin,
  token: String,
  conversationId: String,
  permissionId: String,
  optionId: String?,
  persist: Boolean,
) {
  api.respondPermission(origin, token, conversationId, permissionId, optionId, persist)
}
