/*
 * Turns a member-add request into a click handler: calling the returned lambda launches
 * addCollabMember in the given scope, which also receives that scope for its follow-up detail
 * reload.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSidebarMember
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Building the handler does no work; each call starts a new coroutine, so repeated taps can run
 * overlapping additions.
 */
internal fun onCollabMemberAction(
    scope: CoroutineScope,
    member: CollabSidebarMember,
    model: CompanionModel,
    candidate: CollabSidebarItem,
    onMutated: () -> Unit,
    spaceId: String,
    workspaceId: String,
    item: CollabSidebarItem,
    liveMembers: MutableState<List<CollabSpaceMember>>,
    leadMemberId: MutableState<String>,
    memberPersona: MutableState<String>,
    memoryView: MutableState<CollabMemoryView>,
    collectionItems: MutableState<List<CollabCollectionItem>>,
): () -> Unit =
    {
        scope.launch {
            // Arguments are reordered to match addCollabMember, which takes scope sixth.
            addCollabMember(member, model, candidate, onMutated, spaceId, scope, workspaceId, item, liveMembers, leadMemberId, memberPersona, memoryView, collectionItems)
        }
    }
