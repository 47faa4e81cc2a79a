/*
 * Shows a form for adding a text document to a collaboration space, with a name field and a
 * content field and an add button. Both fields read and write MutableState objects held by the
 * caller, so the caller and this form share the typed text. On click, the trimmed values are
 * copied, the fields are cleared, and a coroutine in the given scope sends
 * "space.addCollectionItem" through the model. After the command succeeds or fails,
 * reloadCollaborationDetail runs with the shared member, persona, memory and collection states.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a composable function type, so an instance can be passed wherever a composable
 * content lambda is expected.
 */
class CollaborationAddCollectionContent(
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val spaceId: String,
    private val workspaceId: String,
    private val item: CollabSidebarItem,
    private val newCollectionTitle: MutableState<String>,
    private val newCollectionContent: MutableState<String>,
    private val liveMembers: MutableState<List<CollabSpaceMember>>,
    private val leadMemberId: MutableState<String>,
    private val memberPersona: MutableState<String>,
    private val memoryView: MutableState<CollabMemoryView>,
    private val collectionItems: MutableState<List<CollabCollectionItem>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every keystroke is written straight into newCollectionTitle; singleLine keeps the
            // document name on one line.
            OutlinedTextField(
                value = newCollectionTitle.value,
                onValueChange = { newCollectionTitle.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nombre del documento") },
                singleLine = true,
            )
            // The content field starts at two lines and, unlike the title, accepts line breaks.
            OutlinedTextField(
                value = newCollectionContent.value,
                onValueChange = { newCollectionContent.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Contenido (texto)") },
                minLines = 2,
            )

            // The click handler checks the trimmed values again instead of relying only on the
            // enabled flag, so whitespace-only input never sends a command.
            Button(
                onClick = {
                    val name = newCollectionTitle.value.trim()
                    val content = newCollectionContent.value.trim()
                    if (name.isNotEmpty() && content.isNotEmpty()) {
                        // The fields are cleared before the command is sent and are put back if
                        // adding fails; name and content were already copied into locals above.
                        newCollectionTitle.value = ""
                        newCollectionContent.value = ""
                        // The click handler returns at once; the command and the reload run later
                        // in the caller's scope.
                        scope.launch {
                            // Any failure of the command is caught here; the typed text is put back
                            // into the fields if they are still empty, and loadAll below still runs.
                            runCatching {
                                model.execCollabCommand("space.addCollectionItem", mapOf(
                                    "spaceId" to spaceId,
                                    "kind" to "text",
                                    "name" to name,
                                    "textContent" to content,
                                ))
                            }.onFailure {
                                // Text is put back only if both fields are still empty, so
                                // anything typed during the request is kept; if the user entered
                                // "Notas" as a new title meanwhile, nothing is restored.
                                if (newCollectionTitle.value.isEmpty() && newCollectionContent.value.isEmpty()) {
                                    newCollectionTitle.value = name
                                    newCollectionContent.value = content
                                }
                            }
                            // Runs after both success and failure and is handed the shared states,
                            // so the reload's results reach the same state the caller reads.
                            reloadCollaborationDetail(scope, model, workspaceId, spaceId, item, liveMembers, leadMemberId, memberPersona, memoryView, collectionItems)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = newCollectionTitle.value.trim().isNotEmpty() && newCollectionContent.value.trim().isNotEmpty(),
            ) {
                Text("Añadir documento")
            }
        }
    }
}
