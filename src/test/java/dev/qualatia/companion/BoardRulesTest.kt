/*
 * Pins the derived rules of board session summaries and usage statistics to concrete inputs. These
 * cover status and timestamp parsing with its fallback, the one-day window for recent activity,
 * titles and forking, and which token source is preferred. Each test builds its values directly
 * from named arguments and checks only computed properties, so no host or shared state is
 * involved.
 */
package dev.qualatia.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the conversation board (L1, L2) and the usage dashboard (B1) rest on. */
class BoardRulesTest {
    @Test
    fun statusesAndTimestampsParseInTheirForms() {
        mapOf(
            " Running " to KanbanSessionStatus.InProgress, "in_progress" to KanbanSessionStatus.InProgress,
            "review" to KanbanSessionStatus.InReview, "COMPLETED" to KanbanSessionStatus.Done,
            "archive" to KanbanSessionStatus.Archived, "blocked" to KanbanSessionStatus.Todo, null to KanbanSessionStatus.Todo,
        ).forEach { (raw, status) -> assertEquals("$raw", status, KanbanSessionStatus.fromRaw(raw)) }

        val instant = 1_767_323_045_000L // 2026-01-02T03:04:05Z
        // The same instant is written in UTC, with a +01:00 offset, and with a space and no zone;
        // the assertion shows the zoneless form is read as UTC.
        listOf("2026-01-02T03:04:05Z", "2026-01-02T04:04:05+01:00", "2026-01-02 03:04:05").forEach {
            assertEquals(it, instant, KanbanSessionSummary("s", "w", updatedAt = it).updatedEpochMs)
        }
        // An unreadable update time falls back to the creation time.
        assertEquals(instant, KanbanSessionSummary("s", "w", updatedAt = "soon", createdAt = "2026-01-02T03:04:05Z").updatedEpochMs)
        // With no creation time to fall back on, an unreadable update time gives null.
        assertNull(KanbanSessionSummary("s", "w", updatedAt = "soon").updatedEpochMs)
    }

    @Test
    fun aFinishedSessionIsRecentlyActiveForADay() {
        val now = 1_767_323_045_000L
        val day = 86_400_000L
        // Builds a summary whose update time lies ageMs before now, written as ISO text.
        fun done(ageMs: Long, running: Boolean = false, status: KanbanSessionStatus = KanbanSessionStatus.Done) =
            KanbanSessionSummary("s", "w", status = status, isRunning = running, updatedAt = java.time.Instant.ofEpochMilli(now - ageMs).toString())
        // A session exactly one day old still counts as recent, while one millisecond older does
        // not.
        assertTrue(done(day).isRecentlyActiveReadSession(emptySet(), now))
        assertFalse(done(day + 1).isRecentlyActiveReadSession(emptySet(), now))
        // A session whose id is in the given set is left out, as are a running session and one
        // that is not Done.
        assertFalse(done(0).isRecentlyActiveReadSession(setOf("s"), now))
        assertFalse(done(0, running = true).isRecentlyActiveReadSession(emptySet(), now))
        assertFalse(done(0, status = KanbanSessionStatus.InReview).isRecentlyActiveReadSession(emptySet(), now))
    }

    @Test
    fun aSessionsTitleAndForkFollowItsFields() {
        // A blank name falls back to the first prompt, with runs of whitespace collapsed to single
        // spaces.
        assertEquals("fix the build", KanbanSessionSummary("s", "w", name = " ", firstPrompt = "fix\n  the build").resolvedTitle)
        // With neither a name nor a prompt, the fixed default title is used.
        assertEquals("新会话", KanbanSessionSummary("s", "w").resolvedTitle)
        assertTrue(KanbanSessionSummary("s", "w", executor = "Claude-Code").isForkSupported)
        assertFalse(KanbanSessionSummary("s", "w", agentId = "plain", executor = "codex").isForkSupported)
        // In the converted summary, running status gives InProgress with isRunning set, and the
        // trailing true turns into pinnedAt holding the literal pinned.
        val pinned = KanbanSessionSummary.fromConversationSummary(ConversationSummary("c", "w", "T", "plain", "running", "", true))
        assertEquals(KanbanSessionStatus.InProgress to true, pinned.status to pinned.isRunning)
        assertEquals("pinned", pinned.pinnedAt)
    }

    @Test
    fun usageTotalsPreferTheVendorLogAndFallBackInOrder() {
        val protocol = UsageTokenCounts(inputTokens = 600, outputTokens = 100, cacheReadTokens = 300, cacheWriteTokens = 100)
        assertEquals(protocol, UsageSourcedTokens(protocol, UsageTokenCounts()).preferred)
        val vendor = UsageTokenCounts(totalTokens = 5)
        // Vendor counts win as soon as they hold anything; all-zero vendor counts fall back to the
        // protocol counts.
        assertEquals(vendor, UsageSourcedTokens(protocol, vendor).preferred)

        val stats = ProjectUsageStatistics(totalSessions = 3, totalTokens = UsageSourcedTokens(protocol),
            dailyUsage = listOf(UsageDailyItem("d1", 0, UsageSourcedTokens()), UsageDailyItem("d2", 1, UsageSourcedTokens())))
        assertEquals(30.0, stats.cacheHitRatePercent!!, 1e-9)
        assertEquals(366L, stats.avgTokensPerSession)
        // Only the day whose second field is nonzero, here d2, counts as active.
        assertEquals(1, stats.activeDaysCount)
        assertNull(stats.resolvedCost)
        // Without a vendor estimate resolvedCost is null; once an estimate is set, it becomes the
        // result.
        assertEquals(1.5, stats.copy(vendorEstimatedCost = 1.5).resolvedCost!!, 1e-9)
        // Statistics with no tokens at all give a null cache rate.
        assertNull(ProjectUsageStatistics().cacheHitRatePercent)
    }
}
