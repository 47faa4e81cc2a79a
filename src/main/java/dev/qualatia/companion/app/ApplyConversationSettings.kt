/*
 * Pushes a new conversation's chosen mode and config options to the host, then sends the opening
 * prompt if one was given.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.ConversationSummary
import dev.qualatia.companion.HostOrigin

internal fun CompanionModel.applyConversationSettings(
    origin: HostOrigin,
    token: String,
    created: ConversationSummary,
    modeId: String?,
    config: Map<String, String>,
    prompt: String,
    boundAgent: String,
    boundWorkspace: String,
) {
    modeId?.takeIf { it.isNotBlank() }?.let {
        // A rejected mode is ignored, so the options and prompt are still sent.
        runCatching {
            api.setSessionMode(origin, token, created.id, it)
        }
    }
    for ((key, value) in config) {
        if (key.isNotBlank() && value.isNotBlank()) {
            // Pairs with a blank key or value are skipped, and a failing option does not stop the
            // rest.
            runCatching {
                api.setSessionConfigOption(origin, token, created.id, key, value)
            }
        }
    }
    if (prompt.isNotBlank()) {
        // Unlike the settings calls, a failure here reaches the caller.
        api.submitInput(origin, token, created.id, boundAgent, boundWorkspace, prompt)
    }
}
