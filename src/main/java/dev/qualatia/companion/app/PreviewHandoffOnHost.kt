package dev.qualatia.companion.app

import dev.qualatia.companion.EngineHandoffPreview
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.previewEngineHandoff

/** Preview an engine handoff. */
internal suspend fun CompanionModel.previewHandoffOnHost(
    origin: HostOrigin,
    token: String,
    h: HandoffUiState
): EngineHandoffPreview =
    api.previewEngineHandoff(origin, token, h.conversationId, h.targetEngine, h.targetInstanceId)
