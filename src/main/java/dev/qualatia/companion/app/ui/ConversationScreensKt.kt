package dev.qualatia.companion.app.ui

import androidx.compose.ui.graphics.Color
import dev.qualatia.companion.KanbanSessionStatus
import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.isRecentlyActiveReadSession
import dev.qualatia.companion.parseHostTimestampEpochMillis

private val StatusOrange: Color = Color(0xFFFF9500)
private val StatusPurple: Color = Color(0xFFAF52DE)
private val StatusTeal: Color = Color(0xFF30B0C7)
private val StatusBlue: Color = Color(0xFF007AFF)
private val StatusGreen: Color = Color(0xFF34C759)

private fun sessionStatusBadge(
    session: KanbanSessionSummary,
    manuallyCompletedIds: Set<String>,
): Pair<String, Color> {
    // A running session is shown as in progress whatever its board status is.
    if (session.isRunning || session.status == KanbanSessionStatus.InProgress) {
        return "进行中" to StatusOrange
    }
    return when (session.status) {
        KanbanSessionStatus.Done -> {
            // A done session passing this check gets the recent-conversation badge instead of
            // completed.
            if (session.isRecentlyActiveReadSession(manuallyCompletedIds)) {
                "近期对话" to StatusTeal
            } else {
                "已完成" to StatusGreen
            }
        }
        KanbanSessionStatus.InProgress -> "进行中" to StatusOrange
        KanbanSessionStatus.InReview -> "待检查" to StatusPurple
        KanbanSessionStatus.Todo -> "待开始" to StatusBlue
        KanbanSessionStatus.Archived -> "已归档" to Color.Gray
    }
}

fun relativeTime(raw: String): String {
    // A timestamp that cannot be parsed yields an empty string rather than an error.
    return parseHostTimestampEpochMillis(raw)?.let { parsed ->
        val minutes = ((System.currentTimeMillis() - parsed).coerceAtLeast(0) / 60_000)
        when {
            minutes < 1 -> "刚刚"
            minutes < 60 -> "${minutes}m"
            // Units floor by integer division, so 90 minutes shows "1h" and 3000 minutes shows
            // "2d".
            minutes < 24 * 60 -> "${minutes / 60}h"
            else -> "${minutes / (24 * 60)}d"
        }
    }.orEmpty()
}
