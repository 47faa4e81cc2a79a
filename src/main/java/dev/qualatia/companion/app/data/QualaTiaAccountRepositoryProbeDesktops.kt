/*
 * Checks every desktop's relay health in parallel and returns copies with cloudOnline set, in the
 * same order as the input.
 */
package dev.qualatia.companion.app.data

import dev.qualatia.companion.AccountDesktop
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Probes every desktop's relay health concurrently and returns copies carrying the result. */
suspend fun QualaTiaAccountRepository.probeDesktops(
    parsed: List<AccountDesktop>,
    cleanRelay: String,
): List<AccountDesktop> = coroutineScope {
        // coroutineScope returns only after every async probe has finished.
        parsed.map { desktop ->
            async {
                desktop.copy(
                    cloudOnline = probeRelayHostOnline(cleanRelay, desktop.hostId),
                )
            }
        }.awaitAll()
    }
