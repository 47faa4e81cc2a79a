package dev.qualatia.companion

/**
 * A changed file to show in the diff viewer.
 *
 * A status string and a unified patch are normalized here — one status → [Change] map and
 * one unified-diff parse.
 */
data class FileDiff(
    val path: String,
    val change: Change = Change.Modified,
    val isBinary: Boolean = false,
    /** True when only a slice of the patch was returned. */
    val truncated: Boolean = false,
    val hunks: List<DiffHunk> = emptyList(),
) {

    val id: String get() = path

    /**
     * Counts come only from parsed hunks, so a zero-hunk entry reports 0 even when its file has
     * content.
     */
    val additions: Int get() = hunks.sumOf { h -> h.lines.count { it.kind == DiffLine.Kind.Added } }
    val deletions: Int get() = hunks.sumOf { h -> h.lines.count { it.kind == DiffLine.Kind.Removed } }

    /**
     * Whether the renderer should fetch the file and build an all-additions view itself.
     * Only a zero-hunk, non-deleted, text change.
     */
    val needsContent: Boolean
        get() = hunks.isEmpty() && !isBinary && change != Change.Deleted

    /** What kind of change this file carries — drives the add/mod/del affordance. */
    enum class Change { Added, Modified, Deleted, Renamed, Untracked }

    companion object {

        /**
         * Builds a diff from one git entry plus the change's unified patch.
         *
         * Both git porcelain codes (`M`, `A`, `D`, `R`, `C`, `?`) and full word statuses
         * (`added`, `modified`, …) collapse to [Change] here.
         */
        fun fromEntry(
            path: String,
            status: String,
            diff: String,
            isBinary: Boolean = false,
            truncated: Boolean = false,
        ): FileDiff {
            // Matching is case-insensitive; "M" and any unknown status fall through to Modified,
            // and "C" is shown as Renamed.
            val change = when (status.uppercase()) {
                "A", "ADDED" -> Change.Added
                "D", "DELETED" -> Change.Deleted
                "R", "C", "RENAMED" -> Change.Renamed
                "?", "UNTRACKED" -> Change.Untracked
                else -> Change.Modified
            }
            return FileDiff(
                path = path,
                change = change,
                isBinary = isBinary,
                truncated = truncated,
                hunks = UnifiedDiff.parse(diff),
            )
        }

        /**
         * Renders raw full [content] as an all-additions diff, so the whole file shows as
         * added rather than a blank pane.
         */
        fun additions(content: String): List<DiffHunk> {
            // split never returns an empty list, so last() is safe; dropping the trailing empty
            // entry keeps "a\nb\n" at two rows, and "" becomes no rows.
            val rows = content.split("\n").let { if (it.last().isEmpty()) it.dropLast(1) else it }
            if (rows.isEmpty()) return emptyList()
            // The index stays 0-based while the last argument numbers rows from 1.
            val lines = rows.mapIndexed { i, text ->
                DiffLine(i, DiffLine.Kind.Added, text, null, i + 1)
            }
            // The header counts the new side only: three rows give "@@ -0,0 +1,3 @@".
            return listOf(DiffHunk(0, "@@ -0,0 +1,${lines.size} @@", lines))
        }
    }
}
