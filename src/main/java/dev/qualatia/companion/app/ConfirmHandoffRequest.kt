package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.confirmEngineHandoff

/**
 * Confirm the handoff of the conversation to the chosen target engine and instance.
 */
suspend fun confirmHandoffRequest(
    model: CompanionModel,
    origin: HostOrigin,
    token: String,
    h: HandoffUiState,
) {
    // Only the conversation id and target fields of the handoff state are sent.
    model.api.confirmEngineHandoff(origin, token, h.conversationId, h.targetEngine, h.targetInstanceId)
}
