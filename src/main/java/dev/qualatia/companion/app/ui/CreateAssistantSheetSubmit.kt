package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.app.CompanionModel

/**
 * 提交新建 Assistant：`agentId`、`roleId`、`personaPrompt` 为空时传 null；
 * 无论成败都复位 `creating`，仅在成功时回调 `onCreated`。
 */
internal suspend fun createAssistantSheetSubmit(
    onCreated: () -> Unit,
    model: CompanionModel,
    workspaceId: String,
    trimmed: String,
    targetSpaceId: String?,
    agentId: MutableState<String>,
    selectedRoleId: MutableState<String>,
    personaPrompt: MutableState<String>,
    avatarConfig: MutableState<CollabBotAvatarConfig>,
    isSupervisor: MutableState<Boolean>,
    creating: MutableState<Boolean>,
) {
    // Any failure from the create call is caught; the reset below always runs, but the callback
    // runs only when the assistant was created.
    val result = runCatching {
        // Only personaPrompt is trimmed before the empty check; agentId and roleId are passed as
        // stored.
        model.createCollabAssistantFull(
            workspaceId = workspaceId,
            name = trimmed,
            agentId = agentId.component1().ifEmpty { null },
            roleId = selectedRoleId.component1().ifEmpty { null },
            personaPrompt = personaPrompt.component1().trim().ifEmpty { null },
            avatar = avatarConfig.component1(),
            isSupervisor = isSupervisor.component1(),
            targetSpaceId = targetSpaceId,
        )
    }
    // Clears the in-progress flag before notifying the caller.
    creating.component2().invoke(false)
    if (result.isSuccess) onCreated()
}
