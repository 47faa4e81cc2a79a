/*
 * Forwards a steer request for the in-flight turn of a conversation to the model's api.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

suspend fun CompanionModel.steerRequest(
    origin: HostOrigin,
    token: String,
    conversationId: String,
    turnId: String,
    text: String
) = api.steer(origin, token, conversationId, turnId, text)
