/*
 * Fetches all data for one collaboration detail view in a single call and copies the result into
 * caller-owned Compose states. Group items refresh the member list and lead id, single-member
 * items refresh only the persona, and both refresh memory and collection.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState

import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel

internal suspend fun loadCollaborationDetailAll(
    model: CompanionModel,
    workspaceId: String,
    spaceId: String,
    item: CollabSidebarItem,
    liveMembers: MutableState<List<CollabSpaceMember>>,
    leadMemberId: MutableState<String>,
    memberPersona: MutableState<String>,
    memoryView: MutableState<CollabMemoryView>,
    collectionItems: MutableState<List<CollabCollectionItem>>
) {
    // A failed fetch is swallowed here, so every state keeps its previous value.
    runCatching {
        model.fetchCollabDetailData(
            workspaceId = workspaceId,
            spaceId = spaceId,
            isGroup = item.isGroup,
            memberIdentityId = item.member?.resolvedIdentityId,
        )
    }.onSuccess {
        if (item.isGroup) {
            liveMembers.value = it.members
            leadMemberId.value = it.leadMemberId
        } else {
            // A missing config leaves the persona unchanged, while a config with a null prompt
            // clears it to an empty string.
            it.memberConfig?.let { config -> memberPersona.value = config.personaPrompt ?: "" }
        }
        memoryView.value = it.memory
        collectionItems.value = it.collection
    }
}
