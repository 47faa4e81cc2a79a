/*
 * Turns unified diff text into hunks of context, added and removed lines, each carrying its old
 * and new file line numbers. A single pass keeps the current header, the current lines and two
 * running line counters. Each @@ header closes the previous hunk and resets the counters from its
 * start numbers. Text before the first valid header is ignored.
 */
package dev.qualatia.companion

object UnifiedDiff {
    fun parse(text: String): List<DiffHunk> {
        val hunks = mutableListOf<DiffHunk>()
        var currentHeader = ""
        var currentLines = mutableListOf<DiffLine>()
        var inHunk = false
        var oldLine = 0
        var newLine = 0

        fun flushHunk() {
            // Hunk and line indexes are their positions in their lists. Replacing currentLines
            // afterwards keeps the stored hunk's list apart from the next hunk's lines.
            if (inHunk) hunks.add(DiffHunk(hunks.size, currentHeader, currentLines))
            currentLines = mutableListOf()
        }

        text.split("\n").forEach { raw ->
            if (raw.startsWith("@@")) {
                flushHunk()
                val starts = hunkStarts(raw)
                // A malformed header ends the current hunk, so the lines after it are dropped
                // until the next valid header.
                if (starts == null) {
                    inHunk = false
                    return@forEach
                }
                currentHeader = raw
                oldLine = starts.first
                newLine = starts.second
                inHunk = true
                return@forEach
            }

            if (!inHunk || raw.isEmpty()) return@forEach

            // Context lines advance both counters, added lines only the new one and removed lines
            // only the old one. Other prefixes, such as backslash notes, are skipped.
            when (raw[0]) {
                ' ' -> {
                    val content = raw.drop(1)
                    currentLines.add(DiffLine(currentLines.size, DiffLine.Kind.Context, content, oldLine, newLine))
                    oldLine++
                    newLine++
                }
                '+' -> {
                    val content = raw.drop(1)
                    currentLines.add(DiffLine(currentLines.size, DiffLine.Kind.Added, content, null, newLine))
                    newLine++
                }
                '-' -> {
                    val content = raw.drop(1)
                    currentLines.add(DiffLine(currentLines.size, DiffLine.Kind.Removed, content, oldLine, null))
                    oldLine++
                }
            }
        }
        flushHunk()
        return hunks
    }

    private fun hunkStarts(header: String): Pair<Int, Int>? {
        val tokens = header.split(" ").filter { it.isNotEmpty() }
        // For "@@ -10,3 +12,4 @@" the tokens give starts 10 and 12; the count after each comma is
        // ignored.
        if (tokens.size < 3 || !tokens[1].startsWith("-") || !tokens[2].startsWith("+")) return null
        val oldStart = parseStart(tokens[1]) ?: return null
        val newStart = parseStart(tokens[2]) ?: return null
        return oldStart to newStart
    }

    private fun parseStart(value: String): Int? {
        return value.drop(1).substringBefore(",").toIntOrNull()
    }
}
