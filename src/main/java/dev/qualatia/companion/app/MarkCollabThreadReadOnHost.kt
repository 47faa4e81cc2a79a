/*
 * Routes the read flag to one of two host calls for a single collaboration thread; only marking it
 * read forwards seq.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.collabMarkRead
import dev.qualatia.companion.collabMarkUnread

/** Flip one collaboration thread read (`read=false` → unread). */
internal suspend fun CompanionModel.markCollabThreadReadOnHost(
    read: Boolean,
    origin: HostOrigin,
    token: String,
    threadId: String,
    seq: Int?
) {
    if (read) {
        // A null seq is forwarded unchanged.
        api.collabMarkRead(origin, token, threadId, seq)
    } else {
        api.collabMarkUnread(origin, token, threadId)
    }
}
