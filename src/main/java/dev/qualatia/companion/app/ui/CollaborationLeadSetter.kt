/*
 * Sets a space's lead member through a collab command, then mirrors that choice into shared
 * Compose state.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.app.CompanionModel

/** 调用 `space.setLead`（失败时忽略），再更新本地主负责成员并通知变更 */
private suspend fun CollaborationLeadSetter(
    model: CompanionModel,
    spaceId: String,
    nextLead: String?,
    onMutated: () -> Unit,
    leadMemberId: MutableState<String>
) {
    runCatching {
        model.execCollabCommand(
            "space.setLead",
            mapOf("spaceId" to spaceId, "memberId" to nextLead)
        )
    }
    // A null lead is stored as the empty string because the state holds a non-null String.
    leadMemberId.value = nextLead ?: ""
    onMutated()
}
