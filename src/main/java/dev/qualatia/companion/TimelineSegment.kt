/*
 * Sealed set of timeline segments, each with an id: plain text, thinking text with an optional
 * millisecond duration, or a list of tool steps.
 */
package dev.qualatia.companion

sealed class TimelineSegment {
    abstract val id: String

    data class Text(
        override val id: String,
        val text: String
    ) : TimelineSegment()

    data class Thinking(
        override val id: String,
        val text: String,
        val durationMs: Int? = null,
    ) : TimelineSegment()

    data class Tools(
        override val id: String,
        val steps: List<ToolStep>
    ) : TimelineSegment()
}
