package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.remote.v1.JsonValue

/**
 * `session/ensure_controls` for a conversation whose session modes and config are still empty.
 *
 * Called from [attachSession] on the IO dispatcher; failures surface to its `runCatching`.
 */
internal suspend fun CompanionModel.ensureControls(
    origin: HostOrigin,
    token: String,
    id: String,
): JsonValue? = api.ensureSessionControls(origin, token, id)
