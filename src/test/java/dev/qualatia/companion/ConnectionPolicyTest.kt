/*
 * Fixes the reconnect and polling policy to concrete numbers: the backoff schedule and its jitter,
 * the outage debounce, when an HTTP refresh may run, and the failure counts that degrade polling
 * and declare the host offline.
 */
package dev.qualatia.companion

import dev.qualatia.companion.ConnectionPolicy.backoffBaseMs
import dev.qualatia.companion.ConnectionPolicy.backoffMs
import dev.qualatia.companion.ConnectionPolicy.pollDegraded
import dev.qualatia.companion.ConnectionPolicy.reconnectGivesOffline
import dev.qualatia.companion.ConnectionPolicy.shouldRunHttpRefresh
import dev.qualatia.companion.ConnectionPolicy.shouldShowRecovering
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionPolicyTest {
    @Test
    fun reconnectsBackOffByDoublingUpToTheCapWithinAFifthEitherSide() {
        // Attempts below zero count as zero; from there the base doubles from 800 ms with each
        // attempt and stops at 15 s.
        assertEquals(listOf(800L, 800L, 1_600L, 6_400L, 12_800L, 15_000L, 15_000L), listOf(-3, 0, 1, 3, 4, 5, 1_000).map(::backoffBaseMs))
        // The random factor scales the base between 0.8 and 1.2 times, so 0.5 leaves 800 ms
        // unchanged, and values above 1 are clamped.
        assertEquals(listOf(640L, 800L, 960L, 960L), listOf(0.0, 0.5, 1.0, 7.0).map { backoffMs(0, it) })
    }

    @Test
    fun anOutageShowsAfterItsDebounceAndPollsRunOnlyOnlineInFront() {
        assertFalse(shouldShowRecovering(null, 10_000))
        assertFalse(shouldShowRecovering(9_000, 10_000))
        // An outage 1.5 s old is shown, while one 1 s old is not yet.
        assertTrue(shouldShowRecovering(8_500, 10_000))
        assertTrue(shouldRunHttpRefresh(true, ConnectionState.Online, 12_000))
        // A refresh needs the app in front and an Online state, and a third argument of 12 000
        // passes while 11 999 does not.
        assertFalse(shouldRunHttpRefresh(true, ConnectionState.Online, 11_999))
        assertFalse(shouldRunHttpRefresh(false, ConnectionState.Online, 60_000))
        assertFalse(shouldRunHttpRefresh(true, ConnectionState.Recovering, 60_000))
        // Three failures degrade polling and give offline; two do neither.
        assertEquals(listOf(false, true), listOf(2, 3).map(::pollDegraded))
        assertEquals(listOf(false, true), listOf(2, 3).map(::reconnectGivesOffline))
    }
}
