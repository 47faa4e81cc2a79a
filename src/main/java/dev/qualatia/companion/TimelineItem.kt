/*
 * Holds one timeline entry as an immutable value: a role with text, thinking, tool, change, task
 * and segment lists, each defaulting to empty or null.
 */
package dev.qualatia.companion

data class TimelineItem(
    val id: String,
    val role: Role,
    val text: String = "",
    val thinking: String? = null,
    val thinkingDurationMs: Int? = null,
    val tools: List<ToolStep> = emptyList(),
    val changes: List<FileChangeItem> = emptyList(),
    val tasks: List<PlanTask> = emptyList(),
    val segments: List<TimelineSegment> = emptyList(),
    val streaming: Boolean = false,
    val modelName: String? = null,
) {
    enum class Role { User, Assistant, Divider }
}
