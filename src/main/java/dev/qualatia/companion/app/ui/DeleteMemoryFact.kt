/*
 * Deletes one memory fact from a collaboration space by sending a space.memory.delete command with
 * the space and fact ids. It then reloads the detail sheet's shared states (members, lead member,
 * persona, memory view and collection items) through collaborationDetailSheetLoadAll.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState

import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryFact
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel

import kotlinx.coroutines.CoroutineScope

private suspend fun deleteMemoryFact(
    scope: CoroutineScope,
    model: CompanionModel,
    spaceId: String,
    fact: CollabMemoryFact,
    workspaceId: String,
    item: CollabSidebarItem,
    liveMembers: MutableState<List<CollabSpaceMember>>,
    leadMemberId: MutableState<String>,
    memberPersona: MutableState<String>,
    memoryView: MutableState<CollabMemoryView>,
    collectionItems: MutableState<List<CollabCollectionItem>>,
) {
    // runCatching discards any failure from the command, so a failed delete still goes on to the
    // reload below instead of stopping the function.
    runCatching {
        model.execCollabCommand(
            "space.memory.delete",
            mapOf(
                "spaceId" to spaceId,
                "factId" to fact.id,
            ),
        )
    }
    collaborationDetailSheetLoadAll(
        scope,
        model,
        workspaceId,
        spaceId,
        item,
        liveMembers,
        leadMemberId,
        memberPersona,
        memoryView,
        collectionItems,
    )
}
