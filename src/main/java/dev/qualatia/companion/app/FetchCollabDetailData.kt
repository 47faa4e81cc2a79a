package dev.qualatia.companion.app

import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.collabCollectionItems
import dev.qualatia.companion.collabMemberConfig
import dev.qualatia.companion.collabMemoryView
import dev.qualatia.companion.collabSpaceMembers
import dev.qualatia.companion.collabSpaces

/**
 * Loads a Collaboration space detail bundle: agent members, lead member id, member config, memory
 * view, and the space's collection items. When [isGroup] is true, resolves the space's agent
 * members and the space lead's member id. When false, resolves the member config for
 * [memberIdentityId] if it is not blank.
 */
public suspend fun CompanionModel.fetchCollabDetailData(
    isGroup: Boolean,
    origin: HostOrigin,
    token: String,
    spaceId: String,
    workspaceId: String,
    memberIdentityId: String?,
): CollabDetailBundle {
    // Group mode keeps only agent members; other modes get an empty list without a request.
    val members: List<CollabSpaceMember> = if (isGroup) {
        api.collabSpaceMembers(origin, token, spaceId).filter { it.isAgent }
    } else {
        emptyList()
    }
    val leadId: String = if (isGroup) {
        // No matching space, or no lead id, gives an empty string, not null.
        api.collabSpaces(origin, token, workspaceId).firstOrNull { it.spaceId == spaceId }?.leadMemberId.orEmpty()
    } else {
        ""
    }
    // Null in group mode, or when the identity id is null or blank.
    val memberConfig = if (!isGroup && !memberIdentityId.isNullOrBlank()) {
        api.collabMemberConfig(origin, token, memberIdentityId)
    } else {
        null
    }
    // Loaded in both modes. Calls run in sequence; any failure propagates and no bundle is built.
    val memory = api.collabMemoryView(origin, token, spaceId, memberIdentityId)
    val collabItems = api.collabCollectionItems(origin, token, spaceId)
    return CollabDetailBundle(members, leadId, memberConfig, memory, collabItems)
}
