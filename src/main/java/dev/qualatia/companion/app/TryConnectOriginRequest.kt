package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.ReachabilityTarget
import dev.qualatia.remote.v1.ServerCapabilities

/**
 * Try one candidate origin: fetch the host's capabilities and reachability targets with the given
 * token.
 */
suspend fun tryConnectOriginRequest(
    model: CompanionModel,
    origin: HostOrigin,
    token: String,
): Pair<ServerCapabilities, List<ReachabilityTarget>> {
    // Unlike fetchRefreshedResult, failures throw to the caller instead of returning a failed
    // Result.
    return model.api.capabilitiesWithReachability(origin, token)
}
