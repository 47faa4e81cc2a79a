/*
 * Bundles the arguments of launchCollabMemberFromSidebar into a named no-argument function, so a
 * click handler can carry them and pass them on unchanged when invoked.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState

import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.app.CompanionModel

import kotlinx.coroutines.CoroutineScope

/**
 * The states are typed MutableState<*>, so this class never reads or writes them. It only forwards
 * the holders in its constructor order.
 */
private class CollabMemberLaunchAction(
    val scope: CoroutineScope,
    val primaryState: MutableState<*>,
    val secondaryState: MutableState<*>,
    val model: CompanionModel,
    val spaceId: String,
    val workspaceId: String,
    val item: CollabSidebarItem,
    val liveMembers: MutableState<*>,
    val leadMemberId: MutableState<*>,
    val memberPersona: MutableState<*>,
    val memoryView: MutableState<*>,
    val collectionItems: MutableState<*>,
) : Function0<Unit> {
    override fun invoke() {
        launchCollabMemberFromSidebar(
            scope, primaryState, secondaryState, model, spaceId, workspaceId, item,
            liveMembers, leadMemberId, memberPersona, memoryView, collectionItems
        )
    }
}
