package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSidebarMember
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

/**
 * Add the selected candidate to the collaboration space. When the member has no conversation yet,
 * a session is resolved for its identity and the candidate's thread first; if none can be resolved,
 * nothing happens. Otherwise the sheet is reloaded afterwards so the roster reflects the result.
 * A failed addition is ignored: the reload simply shows it has not joined.
 */
internal suspend fun addCollabMember(
    member: CollabSidebarMember,
    model: CompanionModel,
    candidate: CollabSidebarItem,
    onMutated: () -> Unit,
    spaceId: String,
    scope: CoroutineScope,
    workspaceId: String,
    item: CollabSidebarItem,
    liveMembers: MutableState<List<CollabSpaceMember>>,
    leadMemberId: MutableState<String>,
    memberPersona: MutableState<String>,
    memoryView: MutableState<CollabMemoryView>,
    collectionItems: MutableState<List<CollabCollectionItem>>,
) {
    // The member's existing conversation always takes precedence. A null resolution returns before
    // the add, the reload and onMutated.
    val conversationId =
        member.conversationId
            ?: model.resolveCollabMemberSession(member.resolvedIdentityId, candidate.threadId)
            ?: return
    try {
        model.addCollabMemberToSpace(spaceId, conversationId, candidate.displayName)
    } catch (_: Throwable) {
        // Failure is ignored; the reload below reflects the actual state either way.
    }
    // This runs once the add attempt has finished, whether it succeeded or threw.
    reloadCollaborationDetail(
        scope,
        model,
        workspaceId,
        spaceId,
        item,
        liveMembers,
        leadMemberId,
        memberPersona,
        memoryView,
        collectionItems
    )
    // This is reached even after a failed add, so callers must not read it as proof that the
    // member joined.
    onMutated()
}
