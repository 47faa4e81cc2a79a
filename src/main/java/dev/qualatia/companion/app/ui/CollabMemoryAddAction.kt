/*
 * Adds the given text to a collaboration space as a thread-scoped memory, then reloads the detail
 * sheet. It is a suspend function value taking a CoroutineScope, so it can be passed straight to a
 * launcher. The add command finishes before collaborationDetailSheetLoadAll refreshes members,
 * lead, persona, memory view and collection items through the held states.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState

import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel

import kotlinx.coroutines.CoroutineScope

internal class CollabMemoryAddAction(
    private val model: CompanionModel,
    private val spaceId: String,
    private val txt: String,
    private val scope: CoroutineScope,
    private val workspaceId: String,
    private val item: CollabSidebarItem,
    private val liveMembers: MutableState<List<CollabSpaceMember>>,
    private val leadMemberId: MutableState<String>,
    private val memberPersona: MutableState<String>,
    private val memoryView: MutableState<CollabMemoryView>,
    private val collectionItems: MutableState<List<CollabCollectionItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // A failed add is ignored; the sheet is reloaded either way.
        runCatching {
            // The text goes in as content unchanged, with no trimming, and scope is always
            // "thread".
            val map: Map<String, Any?> = mapOf(
                "spaceId" to spaceId,
                "scope" to "thread",
                "content" to txt
            )
            model.execCollabCommand("space.memory.add", map)
        }

        // The reload runs after the add and uses the constructor's scope, not the invoke argument.
        collaborationDetailSheetLoadAll(
            scope,
            model, workspaceId,
            spaceId, item,
            liveMembers, leadMemberId,
            memberPersona, memoryView,
            collectionItems
        )
    }
}
