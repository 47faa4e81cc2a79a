/*
 * Supplies a small delete icon and a suspend routine that removes a thread-scoped memory topic
 * through the model's command interface and then refreshes the collaboration detail state. The
 * icon has no click handling of its own. The delete routine receives the same pass-through state
 * holders that the reload it ends with needs.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.qualatia.companion.CollabCollectionItem
import dev.qualatia.companion.CollabMemoryTopic
import dev.qualatia.companion.CollabMemoryView
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors

import kotlinx.coroutines.CoroutineScope

/**
 * Fixed at 16dp and tinted with the theme's danger color; the null contentDescription marks it as
 * decorative for accessibility.
 */
@androidx.compose.runtime.Composable
internal fun TopicDeleteIcon(colors: CompanionColors) {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Outlined.DeleteOutline,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = colors.danger,
    )
}

/**
 * Deletes a thread-scoped memory topic, then reloads the sheet whether or
 * not the delete succeeded.
 */
internal suspend fun deleteTopic(
    model: CompanionModel,
    spaceId: String,
    topic: CollabMemoryTopic,
    scope: CoroutineScope,
    workspaceId: String,
    item: CollabSidebarItem,
    liveMembers: MutableState<List<CollabSpaceMember>>,
    leadMemberId: MutableState<String>,
    memberPersona: MutableState<String>,
    memoryView: MutableState<CollabMemoryView>,
    collectionItems: MutableState<List<CollabCollectionItem>>,
) {
    // Any exception from the command is caught and discarded, so a failed delete never reaches the
    // caller. The topic is identified only by topic.topic, and its scope is always "thread".
    runCatching {
        model.execCollabCommand(
            "space.memory.deleteTopic",
            mapOf(
                "spaceId" to spaceId,
                "scope" to "thread",
                "topic" to topic.topic,
            ),
        )
    }
    // This runs after every delete attempt, whether it succeeded or not, so the displayed state is
    // reloaded either way.
    reloadCollaborationDetail(
        scope, model, workspaceId, spaceId, item,
        liveMembers, leadMemberId, memberPersona, memoryView, collectionItems,
    )
}
