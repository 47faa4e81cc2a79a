/*
 * Appends fetched events and the last sequence to the model's offline cache.
 */
package dev.qualatia.companion.app

import dev.qualatia.remote.v1.RemoteEvent

suspend fun CompanionModel.saveTimeline(
    id: String,
    latestSeq: Long,
    events: List<RemoteEvent>
) = offline.save(id, latestSeq, events)
