/*
 * Fetches a conversation's raw timeline rows through the model's api for syncConversationTimeline.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.remote.v1.JsonValue

suspend fun CompanionModel.fetchTimelineRows(
    origin: HostOrigin,
    token: String,
    id: String
): List<JsonValue> = api.timelineRows(origin, token, id)
