/*
 * Re-runs the detail-sheet load by forwarding every argument unchanged to
 * collaborationDetailSheetLoadAll, so callers such as addCollabMember can refresh the sheet after
 * a change without repeating its parameter list.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

/** Re-run the coordinated detail-sheet load. */
internal fun reloadCollaborationDetail(
    scope: CoroutineScope,
    model: CompanionModel,
    workspaceId: String,
    spaceId: String,
    item: CollabSidebarItem,
    liveMembers: MutableState<List<CollabSpaceMember>>,
    leadMemberId: MutableState<String>,
    memberPersona: MutableState<String>,
    memoryView: MutableState<CollabMemoryView>,
    collectionItems: MutableState<List<CollabCollectionItem>>,
) {
    // The state holders are passed as they are, so the load works on the same holders the caller
    // owns.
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
        collectionItems
    )
}
