/*
 * Immutable value bundling a JSON source, a notification outcome and string fields, compared field
 * by field.
 */
package dev.qualatia.remote.v1

data class TerminalNotificationSummary(
    val source: JsonValue,
    val outcome: NotificationOutcome,
    val occurred_at: String,
    val operation_id: String,
)
