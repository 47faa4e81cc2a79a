/*
 * Writes a memory topic through the model's collab command and then reloads the collaboration
 * detail into the caller's shared state holders.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState

import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel

import kotlinx.coroutines.CoroutineScope

internal suspend fun writeMemoryTopic(m: CompanionModel, spaceId: String, topic: String, title: String, content: String, ts: CoroutineScope, workspaceId: String, sidebarItem: CollabSidebarItem, liveMembers: MutableState<List<CollabSpaceMember>>, leadMemberId: MutableState<String>, memberPersona: MutableState<String>, memoryView: MutableState<CollabMemoryView>, collectionItems: MutableState<List<CollabCollectionItem>>) {
    // Failures are caught and discarded, so the reload still follows and the caller gets no signal
    // that the write failed.
    runCatching {
        // The scope key is fixed to thread; only topic, title and content come from the caller.
        m.execCollabCommand("space.memory.writeTopic", mapOf("spaceId" to spaceId, "scope" to "thread", "topic" to topic, "title" to title, "content" to content))
    }
    reloadCollaborationDetail(ts, m, workspaceId, spaceId, sidebarItem, liveMembers, leadMemberId, memberPersona, memoryView, collectionItems)
}
