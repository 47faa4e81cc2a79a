package dev.qualatia.companion.app

import dev.qualatia.companion.PairingClient
import dev.qualatia.companion.app.data.HostProfile

/**
 * Resolve the paired host's current origins via rendezvous, using the origins already known for it.
 * Best-effort: any failure yields an empty origin list.
 */
suspend fun rendezvousOriginsLookup(
    profile: HostProfile,
    knownOriginStrings: List<String>,
): List<String> = runCatching {
    // runCatching also catches CancellationException, so a cancelled lookup returns an empty list
    // instead of rethrowing.
    PairingClient.resolveRendezvousOrigins(profile.hostId, knownOriginStrings)
}.getOrDefault(emptyList())
