/*
 * Creates a named collaboration group in a workspace via the host API.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

internal fun CompanionModel.createCollaborationGroup(
    origin: HostOrigin,
    token: String,
    wsId: String,
    name: String,
) =
    api.createCollaborationGroup(origin, token, wsId, name)
