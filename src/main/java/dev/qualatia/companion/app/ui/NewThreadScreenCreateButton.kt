/*
 * Draws the new-worktree dialog's Create button, which is enabled only while the trimmed name is
 * non-empty. On click it closes the dialog, asks the model to create a workspace in the active
 * project, and selects the new workspace's id once the callback delivers it.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.app.CompanionModel

private class NewThreadScreenCreateButton(
    private val model: CompanionModel,
    private val activeProjectForWorktree: CatalogProject,
    private val newWorktreeName: MutableState<String>,
    private val newWorktreeBranch: MutableState<String>,
    private val showNewWorktreeDialog: MutableState<Boolean>,
    private val selectedWorkspaceId: MutableState<String?>,
) {

    @Composable
    @Suppress("FunctionName")
    operator fun invoke() {
        // A branch that is blank after trimming is passed as null, not as an empty string, and the
        // name is trimmed before it is sent.
        TextButton(
            onClick = {
                val trimmedName: String = newWorktreeName.value.trim()
                val trimmedBranch: String? = newWorktreeBranch.value.trim().takeIf { it.isNotEmpty() }
                showNewWorktreeDialog.value = false
                model.createWorkspace(activeProjectForWorktree.id, trimmedName, trimmedBranch) { createdId ->
                    selectedWorkspaceId.value = createdId
                }
            },
            enabled = newWorktreeName.value.trim().isNotEmpty()
        ) {
            Text("Create")
        }
    }
}
