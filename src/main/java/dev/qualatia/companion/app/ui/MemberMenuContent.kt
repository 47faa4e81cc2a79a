/*
 * Builds three dropdown entries for one space member: opening that member's conversation, toggling
 * them as the space lead, and removing them from the space. Each click first hides the menu
 * through showMemberMenu, then launches its work on the caller's scope. The lead toggle sends a
 * space.setLead command and, only on success, writes the new lead into leadMemberId before calling
 * onMutated. Removal sends space.removeMember, then passes the shared state holders to
 * reloadCollaborationDetail and calls onMutated.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 群成员更多菜单内容（查看群会话 / 设为群负责人 / 移出群）。 */
@Composable
internal fun ColumnScope.MemberMenuContent(
    scope: CoroutineScope,
    member: CollabSpaceMember,
    model: CompanionModel,
    item: CollabSidebarItem,
    onOpenConversation: (String) -> Unit,
    spaceId: String,
    onMutated: () -> Unit,
    colors: CompanionColors,
    workspaceId: String,
    showMemberMenu: MutableState<Boolean>,
    leadMemberId: MutableState<String>,
    liveMembers: MutableState<List<CollabSpaceMember>>,
    memberPersona: MutableState<String>,
    memoryView: MutableState<CollabMemoryView>,
    collectionItems: MutableState<List<CollabCollectionItem>>,
) {
    // The lead is matched by resolvedIdentityId, which is the same id that both commands below
    // send as memberId.
    val isLead = leadMemberId.value == member.resolvedIdentityId
    QualatiaDropdownMenuItem(text = "查看本群会话", onClick = {
        showMemberMenu.value = false
        scope.launch { CollaborationMemberOpener(member, model, item, onOpenConversation) }
    }, leadingIcon = Icons.Outlined.Terminal)
    QualatiaDropdownMenuItem(
        text = if (isLead) "取消群负责人" else "设为群负责人",
        onClick = {
            showMemberMenu.value = false
            // 当前已是负责人时取消（置空），否则设为该成员
            val newLead = if (isLead) null else member.resolvedIdentityId
            scope.launch {
                // Failures are caught, and the local lead and onMutated run only when the command
                // succeeds.
                runCatching {
                    model.execCollabCommand(
                        "space.setLead",
                        mapOf("spaceId" to spaceId, "memberId" to newLead),
                    )
                }.onSuccess {
                    // A cleared lead is stored as an empty string because leadMemberId holds a
                    // non-null String. For example, toggling off the current lead leaves isLead
                    // false for this member on the next render.
                    leadMemberId.value = newLead ?: ""
                    onMutated()
                }
            }
        },
        leadingIcon = Icons.Outlined.Star,
    )
    QualatiaDropdownDivider()
    QualatiaDropdownMenuItem(
        text = "移出本群",
        onClick = {
            showMemberMenu.value = false
            scope.launch {
                // Unlike setLead, the result is ignored here, so the reload and onMutated below
                // run whether the removal command succeeded or threw.
                runCatching {
                    model.execCollabCommand(
                        "space.removeMember",
                        mapOf("spaceId" to spaceId, "memberId" to member.resolvedIdentityId),
                    )
                }
                // All five shared state holders are handed to the reload, and this call finishes
                // before onMutated runs.
                reloadCollaborationDetail(scope, model, workspaceId, spaceId, item, liveMembers, leadMemberId, memberPersona, memoryView, collectionItems)
                onMutated()
            }
        },
        leadingIcon = Icons.Outlined.PersonRemove,
        textColor = colors.danger,
    )
}
