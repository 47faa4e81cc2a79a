package dev.qualatia.companion

/**
 * Pure resilience rules: backoff/jitter schedules, debounce decisions, and degraded-state
 * thresholds. No time source — every function takes its inputs explicitly.
 */
object ConnectionPolicy {
    /** Minimum interval between HTTP refresh polls. */
    const val HTTP_REFRESH_INTERVAL_MS = 12_000L

    /** Outage banner is suppressed until a reconnect has been pending this long. */
    const val RECOVERING_DEBOUNCE_MS = 1_500L

    /** Consecutive failed reconnects before the UI must show Offline, not Recovering. */
    const val RECONNECT_ATTEMPTS_BEFORE_OFFLINE = 3

    /** Consecutive failed HTTP polls before the feed is surfaced as degraded. */
    const val POLL_FAILURES_BEFORE_DEGRADED = 3

    /**
     * Attempt 0 waits about 800 ms. Doubling passes the cap at attempt 5.
     */
    const val BACKOFF_BASE_MS = 800L
    const val BACKOFF_MAX_MS = 15_000L

    /** Interval between WebSocket pings. */
    const val WS_PING_INTERVAL_MS: Long = 15_000

    /** Exponential backoff (capped) around the base, without jitter. The shift count is clamped
     * to [0, 20] so a large attempt counter cannot overflow the shift. */
    fun backoffBaseMs(attempt: Int): Long {
        val shift = attempt.coerceIn(0, 20)
        // Example: attempt 3 gives 800 shl 3 = 6400. Attempt 5 gives 25600, capped to 15000.
        return (BACKOFF_BASE_MS shl shift).coerceAtMost(BACKOFF_MAX_MS)
    }

    /**
     * Backoff for a reconnect [attempt] (0-based), scaled by [random01] in [0,1] to spread
     * ±20% around the base. Pass the random source's next double; tests pass fixed values
     * for determinism.
     */
    fun backoffMs(attempt: Int, random01: Double): Long {
        val base = backoffBaseMs(attempt)
        // Out-of-range inputs are clamped, so jitter never leaves ±20%.
        val clamped = random01.coerceIn(0.0, 1.0)
        // Example: a base of 800 gives 640 at 0.0, 800 at 0.5 and 960 at 1.0.
        val multiplier = 0.8 + 0.4 * clamped // [0.8, 1.2]
        return (base * multiplier).toLong().coerceAtLeast(1L)
    }

    /** True once an outage has lasted past the debounce window and should be shown. */
    fun shouldShowRecovering(downSinceMs: Long?, nowMs: Long): Boolean =
        downSinceMs != null && nowMs - downSinceMs >= RECOVERING_DEBOUNCE_MS

    /**
     * Whether the HTTP refresh poll may run this tick: only foregrounded, while the feed is
     * Online, and at most once per [HTTP_REFRESH_INTERVAL_MS].
     */
    fun shouldRunHttpRefresh(foreground: Boolean, state: ConnectionState, sinceLastMs: Long): Boolean =
        foreground && state == ConnectionState.Online && sinceLastMs >= HTTP_REFRESH_INTERVAL_MS

    /** True when consecutive poll failures should degrade the feed state. */
    fun pollDegraded(consecutiveFailures: Int): Boolean =
        consecutiveFailures >= POLL_FAILURES_BEFORE_DEGRADED

    /** True when enough failed reconnects have elapsed to warrant showing Offline. */
    fun reconnectGivesOffline(failedAttempts: Int): Boolean =
        failedAttempts >= RECONNECT_ATTEMPTS_BEFORE_OFFLINE
}
