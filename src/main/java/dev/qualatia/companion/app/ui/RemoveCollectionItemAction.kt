/*
 * Removes one collection item by its id through the model, then reloads the collaboration detail
 * into the caller's shared states.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState

import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * All state it touches belongs to the caller and is passed in through MutableState objects.
 */
class RemoveCollectionItemAction(
    private val model: CompanionModel,
    private val col: CollabCollectionItem,
    private val scope: CoroutineScope,
    private val workspaceId: String,
    private val spaceId: String,
    private val item: CollabSidebarItem,
    private val liveMembers: MutableState<List<CollabSpaceMember>>,
    private val leadMemberId: MutableState<String>,
    private val memberPersona: MutableState<String>,
    private val memoryView: MutableState<CollabMemoryView>,
    private val collectionItems: MutableState<List<CollabCollectionItem>>,
) {
    /**
     * Must be called from a coroutine. The reload runs after every attempt, whether the remove
     * succeeded or failed.
     */
    suspend operator fun invoke() {
        // A failed remove is caught and reported through the model.
        runCatching {
            model.execCollabCommand("space.removeCollectionItem", mapOf("itemId" to col.id))
        }.onFailure { if (it !is CancellationException) model.fail(it) }
        reloadCollaborationDetail(scope, model, workspaceId, spaceId, item, liveMembers, leadMemberId, memberPersona, memoryView, collectionItems)
    }
}
