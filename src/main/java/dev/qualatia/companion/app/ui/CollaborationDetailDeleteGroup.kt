/*
 * Deletes one collaboration space by sending a space.delete command with its spaceId through the
 * model, then notifies the caller.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.app.CompanionModel

internal class CollaborationDetailDeleteGroup(private val model: CompanionModel, private val spaceId: String, private val onDeleteGroupDone: () -> Unit) {
  /**
   * This suspends, so callers must start it from a coroutine.
   */
  suspend fun run() {
                        // Failures are swallowed; onDeleteGroupDone runs either way.
                        runCatching { model.execCollabCommand("space.delete", mapOf("spaceId" to spaceId)) }
                        onDeleteGroupDone()
                      }
}
