/*
 * Gathers collab space details into one immutable value: members, a lead member id, an optional
 * member config, a memory view and a collection.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemberConfig
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSpaceMember

/**
 * Every field has a default, so CollabDetailBundle() builds an empty bundle and copy can replace
 * single fields.
 */
data class CollabDetailBundle(
    val members: List<CollabSpaceMember> = emptyList(),
    val leadMemberId: String = "",
    val memberConfig: CollabMemberConfig? = null,
    val memory: CollabMemoryView = CollabMemoryView(),
    val collection: List<CollabCollectionItem> = emptyList(),
)
