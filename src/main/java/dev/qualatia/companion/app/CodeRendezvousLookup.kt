package dev.qualatia.companion.app

import dev.qualatia.companion.PairingClient

/** Resolve a pairing code against the known origins; empty when the lookup fails. */
internal suspend fun codeRendezvousLookup(rawToken: String, knownOrigins: List<String>): List<String> =
    runCatching { PairingClient.resolvePairingCodeRendezvous(rawToken, knownOrigins) }
        .getOrDefault(emptyList())
