/*
 * Builds a form with name, description and prompt fields for adding a subagent role. The field
 * text lives in MutableState objects owned by the caller, so the typed values outlive
 * recomposition and the caller can read or reset them. The Add button checks the trimmed inputs,
 * clears the fields, then launches rolesAndTeamsSheetCreateRole in the given scope. That call
 * receives roles, teams and onMutated, so the caller's lists and callback are tied to the save.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.qualatia.companion.CollabTeam
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.app.CompanionModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RolesAndTeamsForm(
  scope: CoroutineScope,
  model: CompanionModel,
  workspaceId: String,
  onMutated: () -> Unit,
  roleName: MutableState<String>,
  roleDesc: MutableState<String>,
  rolePrompt: MutableState<String>,
  roles: MutableState<List<SubagentRoleItem>>,
  teams: MutableState<List<CollabTeam>>,
) {
  Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    OutlinedTextField(value = roleName.value, onValueChange = { roleName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Role name") }, singleLine = true)
    OutlinedTextField(value = roleDesc.value, onValueChange = { roleDesc.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Description") }, singleLine = true)
    OutlinedTextField(value = rolePrompt.value, onValueChange = { rolePrompt.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Prompt") }, singleLine = false, minLines = 2)
    // The click lambda is remembered against scope, model, workspaceId and onMutated. It reads
    // each field's .value when clicked, so it always sees the current text.
    Button(
      onClick = remember(scope, model, workspaceId, onMutated) {
        {
          // The name and prompt are trimmed before checking. For example, "  Tester " becomes
          // "Tester", and a prompt of only spaces becomes empty and blocks the save.
          val name = roleName.value.trim()
          val prompt = rolePrompt.value.trim()
          // This is the same test as the button's enabled flag, so a click that arrives while the
          // flag is out of date still cannot submit an empty name or prompt. The description may
          // be empty.
          if (name.isNotEmpty() && prompt.isNotEmpty()) {
            val desc = roleDesc.value.trim()
            // Clear the form before the save runs in the background
            roleName.value = ""
            roleDesc.value = ""
            rolePrompt.value = ""
            // The trimmed values were copied into locals above, so clearing the fields does not
            // change what gets saved.
            scope.launch { rolesAndTeamsSheetCreateRole(onMutated, model, workspaceId, name, desc, prompt, scope, roles, teams) }
          }
        }
      },
      modifier = Modifier.fillMaxWidth(),
      enabled = roleName.value.trim().isNotEmpty() && rolePrompt.value.trim().isNotEmpty(),
    ) { Text("Add role") }
  }
}
