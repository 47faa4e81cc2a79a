package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.ReachabilityTarget
import dev.qualatia.remote.v1.ServerCapabilities

/**
 * Refresh the host's capabilities and reachability targets for the given origin. Any failure is
 * returned as a failed [Result].
 */
suspend fun fetchRefreshedResult(
    model: CompanionModel,
    origin: String,
    token: String,
): Result<Pair<ServerCapabilities, List<ReachabilityTarget>>> =
    runCatching { model.api.capabilitiesWithReachability(HostOrigin.parse(origin), token) }
