package dev.qualatia.companion.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The assistant's name, avatar (shape, colour, expression), supervisor flag and write mode, as
 * edited in the detail sheet; the persona card's save button sends them.
 */
@Composable
internal fun BasicInfoContent(
    memberName: MutableState<String>,
    memberAvatar: MutableState<CollabBotAvatarConfig>,
    colors: CompanionColors,
    memberIsSupervisor: MutableState<Boolean>,
    memberWriteAccessMode: MutableState<String>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = memberName.value,
            onValueChange = { memberName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("名称") },
            singleLine = true,
        )
        MemberBotAvatarPicker(memberAvatar.value) { memberAvatar.value = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("设为主管（置顶）", Modifier.weight(1f), color = colors.textPrimary, fontSize = 14.sp)
            Switch(checked = memberIsSupervisor.value, onCheckedChange = { memberIsSupervisor.value = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("写入模式", Modifier.weight(1f), color = colors.textPrimary, fontSize = 14.sp)
            val isolated = memberWriteAccessMode.value != "serial"
            OutlinedButton(onClick = { memberWriteAccessMode.value = if (isolated) "serial" else "isolated" }) {
                IsolationModeLabel(isolated)
            }
        }
    }
}

/**
 * The group's assistants: a tap opens the member's conversation in this group, the "..." menu
 * ([MemberMenuContent]) sets the lead or removes the member.
 */
@Composable
internal fun GroupAssistantsContent(
    liveMembers: MutableState<List<CollabSpaceMember>>,
    colors: CompanionColors,
    leadMemberId: MutableState<String>,
    scope: CoroutineScope,
    model: CompanionModel,
    item: CollabSidebarItem,
    onOpenConversation: (String) -> Unit,
    spaceId: String,
    onMutated: () -> Unit,
    workspaceId: String,
    memberPersona: MutableState<String>,
    memoryView: MutableState<CollabMemoryView>,
    collectionItems: MutableState<List<CollabCollectionItem>>,
) {
    val members = liveMembers.value
    if (members.isEmpty()) {
        Text("群内还没有助手", Modifier.padding(14.dp), color = colors.textSecondary, fontSize = 13.sp)
        return
    }
    Column {
        members.forEachIndexed { index, member ->
            if (index > 0) HorizontalDivider(thickness = 0.5.dp, color = colors.stroke)
            val showMemberMenu = remember(member.id) { mutableStateOf(false) }
            Row(
                Modifier.fillMaxWidth()
                    .clickable { scope.launch { CollaborationMemberOpener(member, model, item, onOpenConversation) } }
                    .padding(start = 14.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                MemberBotAvatarView(member.botAvatar, 30.dp)
                Column(Modifier.weight(1f)) {
                    Text(member.nickname, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    if (leadMemberId.value.isNotEmpty() && leadMemberId.value == member.resolvedIdentityId) {
                        Text("群负责人", color = colors.accent, fontSize = 11.sp)
                    }
                }
                Box {
                    IconButton(
                        onClick = { showMemberMenu.value = true },
                        modifier = Modifier.semantics { contentDescription = "${member.nickname} 更多" },
                    ) { CollaborationDetailSheetMoreIcon(colors) }
                    QualatiaDropdownMenu(expanded = showMemberMenu.value, onDismissRequest = { showMemberMenu.value = false }) {
                        MemberMenuContent(
                            scope, member, model, item, onOpenConversation, spaceId, onMutated, colors, workspaceId,
                            showMemberMenu, leadMemberId, liveMembers, memberPersona, memoryView, collectionItems,
                        )
                    }
                }
            }
        }
    }
}
