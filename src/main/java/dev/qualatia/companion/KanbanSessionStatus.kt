package dev.qualatia.companion

/**
 * Board columns. Status aliases are accepted and normalized here; anything unknown
 * falls back to [Todo].
 */
enum class KanbanSessionStatus(val rawValue: String, val title: String, val sortOrder: Int) {
    Todo("todo", "", 0),
    InProgress("inprogress", "", 1),
    InReview("inreview", "", 2),
    Done("done", "", 3),
    Archived("archived", "", 4);

    companion object {
        /**
         * Archived is left out, so it is never among the active columns.
         */
        val activeColumns: List<KanbanSessionStatus> = listOf(Todo, InProgress, InReview, Done)

        fun fromRaw(raw: String?): KanbanSessionStatus {
            val norm = raw?.trim()?.lowercase()
            return when (norm) {
                "running", "inprogress", "in_progress" -> InProgress
                "review", "inreview", "in_review" -> InReview
                "complete", "completed", "done" -> Done
                "archive", "archived" -> Archived
                else -> Todo
            }
        }
    }
}
