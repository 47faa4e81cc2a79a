/*
 * Holds an immutable snapshot of one conversation's task progress: its current phase, stage text,
 * completion counts, running flag and start timestamp.
 */
package dev.qualatia.companion.app.monitor

data class TaskLiveActivityState(
    val conversationId: String,
    val projectName: String,
    val conversationTitle: String,
    val phase: QualaTiaActivityPhase,
    val stageTitle: String,
    val stageSubtitle: String,
    val progress: Float,
    val completed: Int,
    val total: Int,
    val stepCount: Int,
    val isRunning: Boolean,
    val startedAtMs: Long
)
