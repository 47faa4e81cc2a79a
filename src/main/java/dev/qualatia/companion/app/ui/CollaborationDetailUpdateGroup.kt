/*
 * Saves edits to a collaboration space by reading the current name and tag colour from shared
 * Compose state and sending a space.update command through the model, then calls onMutated.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.app.CompanionModel

internal class CollaborationDetailUpdateGroup(private val model: CompanionModel, private val spaceId: String, private val groupName: MutableState<String>, private val groupTagColor: MutableState<String>, private val onMutated: () -> Unit) {
  suspend fun run() {
                        // Failures are swallowed; onMutated runs either way.
                        runCatching {
                          model.execCollabCommand(
                            "space.update",
                            mapOf(
                              "spaceId" to spaceId,
                              "name" to groupName.value.trim(),
                              "tagColor" to groupTagColor.value.ifEmpty { null },
                            ),
                          )
                        }
                        onMutated()
                      }
}
