/*
 * Renders the persona editor and save button of a collaboration member's detail sheet, and writes
 * edits straight into MutableState owned by the caller. The persona field updates memberPersona on
 * every keystroke. The button reads memberName and savingMember to decide whether it is enabled
 * and which label to show. Pressing it sets savingMember to true and launches
 * collaborationDetailSheetSaveMember in the given scope. That call receives the same state
 * holders, savingMember among them, along with onMutated.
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

import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.app.CompanionModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each MutableState is created elsewhere; this class only reads and writes it, so other parts of
 * the sheet see the same values.
 */
internal class CollaborationDetailSheetSection(
    private val item: CollabSidebarItem,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val onMutated: () -> Unit,
    private val memberPersona: MutableState<String>,
    private val savingMember: MutableState<Boolean>,
    private val memberName: MutableState<String>,
    private val memberAvatar: MutableState<CollabBotAvatarConfig>,
    private val memberIsSupervisor: MutableState<Boolean>,
    private val memberWriteAccessMode: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The field shows three to six lines, and the persona is stored untrimmed exactly as
            // typed.
            OutlinedTextField(
                value = memberPersona.value,
                onValueChange = { value ->
                    memberPersona.value = value
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("描述助手的身份、语气与职责…") },
                maxLines = 6,
                minLines = 3,
            )
            // Saving needs a non-blank name and no save already running.
            val enabled: Boolean =
                !savingMember.value && memberName.value.trim().isNotEmpty()
            // The lambda passes the state holders rather than their current values. The save
            // therefore reads whatever they hold at the moment it reads them.
            val onSave: () -> Unit = {
                onSaveClick(
                    item,
                    scope,
                    savingMember,
                    onMutated,
                    model,
                    memberName,
                    memberPersona,
                    memberAvatar,
                    memberIsSupervisor,
                    memberWriteAccessMode
                )
            }
            Button(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
            ) {
                // The label stays on the saving text for as long as savingMember is true.
                Text(if (savingMember.value) "保存中…" else "保存配置")
            }
        }
    }

    /**
     * The parameters shadow the class fields of the same names, and the caller passes those fields
     * in.
     */
    private fun onSaveClick(
        item: CollabSidebarItem,
        scope: CoroutineScope,
        savingMember: MutableState<Boolean>,
        onMutated: () -> Unit,
        model: CompanionModel,
        memberName: MutableState<String>,
        memberPersona: MutableState<String>,
        memberAvatar: MutableState<CollabBotAvatarConfig>,
        memberIsSupervisor: MutableState<Boolean>,
        memberWriteAccessMode: MutableState<String>,
    ) {
        // When there is no member or no resolved identity id, this returns before the flag is set.
        // The button stays enabled and nothing is sent.
        val member = item.member ?: return
        val identityId = member.resolvedIdentityId ?: return
        // The flag is set before the launch, so the button disables at once and a second tap
        // cannot start another save. Nothing in this class sets it back to false.
        savingMember.value = true
        scope.launch {
            collaborationDetailSheetSaveMember(
                onMutated,
                model,
                identityId,
                memberName,
                memberPersona,
                memberAvatar,
                memberIsSupervisor,
                memberWriteAccessMode,
                savingMember,
            )
        }
    }
}
