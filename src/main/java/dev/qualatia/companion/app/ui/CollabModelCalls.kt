package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

// The collaboration calls the screens make under their own names, each joined to a collaboration
// operation through CompanionModel.execCollabCommand.

/** Sets or clears a member's supervisor flag (member.update); true when the host accepted it. */
internal suspend fun CompanionModel.setSupervisorFlag(memberId: String, isSupervisor: Boolean, workspaceId: String): Boolean =
    runCatching {
        execCollabCommand("member.update", mapOf("memberId" to memberId, "isSupervisor" to isSupervisor, "workspaceId" to workspaceId))
    }.isSuccess

/** Deletes one message of a space. */
internal suspend fun CompanionModel.deleteCollabMessage(spaceId: String, messageId: String) =
    execCollabCommand("space.deleteMessage", mapOf("spaceId" to spaceId, "messageId" to messageId))

/**
 * Saves the assistant customisation of the detail sheet (member.update with name, persona, avatar,
 * supervisor flag and write mode). A failure is ignored; the saving flag is cleared either way.
 */
internal suspend fun collaborationDetailSheetSaveMember(
    onMutated: () -> Unit,
    model: CompanionModel,
    memberId: String,
    memberName: MutableState<String>,
    memberPersona: MutableState<String>,
    memberAvatar: MutableState<CollabBotAvatarConfig>,
    memberIsSupervisor: MutableState<Boolean>,
    memberWriteAccessMode: MutableState<String>,
    savingMember: MutableState<Boolean>,
) {
    runCatching {
        model.execCollabCommand(
            "member.update",
            mapOf(
                "memberId" to memberId,
                "name" to memberName.value.trim(),
                "personaPrompt" to memberPersona.value.trim(),
                "avatar" to memberAvatar.value.getJsonString(),
                "color" to memberAvatar.value.color,
                "isSupervisor" to memberIsSupervisor.value,
                "writeAccessMode" to memberWriteAccessMode.value,
            ),
        )
    }
    savingMember.value = false
    onMutated()
}

/** Saves the group's name and tag colour ([CollaborationDetailUpdateGroup]). */
internal suspend fun saveGroupName(
    onMutated: () -> Unit,
    model: CompanionModel,
    spaceId: String,
    spaceListTitle: MutableState<String>,
    spaceListColor: MutableState<String>,
) = CollaborationDetailUpdateGroup(model, spaceId, spaceListTitle, spaceListColor, onMutated).run()

/** Deletes the group ([CollaborationDetailDeleteGroup]). */
internal suspend fun deleteGroup(onDeleteGroupDone: () -> Unit, model: CompanionModel, spaceId: String) =
    CollaborationDetailDeleteGroup(model, spaceId, onDeleteGroupDone).run()

/**
 * Hands a member created for this space (the create-and-add sheet) back to the detail sheet:
 * closes the sheet ([primaryState]) and clears its progress flag ([secondaryState]), then reloads
 * the sheet's members, memory and collection.
 */
@Suppress("UNCHECKED_CAST")
internal fun launchCollabMemberFromSidebar(
    scope: CoroutineScope,
    primaryState: MutableState<*>?,
    secondaryState: MutableState<*>?,
    model: CompanionModel,
    spaceId: String,
    workspaceId: String,
    item: CollabSidebarItem,
    liveMembers: MutableState<*>,
    leadMemberId: MutableState<*>,
    memberPersona: MutableState<*>,
    memoryView: MutableState<*>,
    collectionItems: MutableState<*>,
) {
    (primaryState as MutableState<Boolean>?)?.value = false
    (secondaryState as MutableState<Boolean>?)?.value = false
    reloadCollaborationDetail(
        scope, model, workspaceId, spaceId, item,
        liveMembers as MutableState<List<CollabSpaceMember>>,
        leadMemberId as MutableState<String>,
        memberPersona as MutableState<String>,
        memoryView as MutableState<CollabMemoryView>,
        collectionItems as MutableState<List<CollabCollectionItem>>,
    )
}
