/*
 * Tests UnifiedDiff.parse on a diff with file headers, a valid hunk, a hunk with a malformed
 * header and a single-line hunk.
 */
package dev.qualatia.companion

import org.junit.Assert.assertEquals
import org.junit.Test

class UnifiedDiffTest {
    @Test
    fun hunksNumberTheirLinesOnBothSides() {
        val hunks = UnifiedDiff.parse(
            "--- a/x\n+++ b/x\n@@ -10,3 +10,3 @@ fun x\n keep\n-old\n+new\n+more\n@@ bad header\n+ignored\n@@ -1 +1 @@\n-a\n+b",
        )
        // There are two hunks, not three, because the "@@ bad header" hunk and its line are
        // dropped.
        assertEquals(2, hunks.size)
        val lines = hunks[0].lines
        assertEquals(listOf(DiffLine.Kind.Context, DiffLine.Kind.Removed, DiffLine.Kind.Added, DiffLine.Kind.Added), lines.map { it.kind })
        assertEquals(listOf(10, 11, null, null), lines.map { it.oldNumber })
        assertEquals(listOf(10, null, 11, 12), lines.map { it.newNumber })
        assertEquals(listOf("a", "b"), hunks[1].lines.map { it.text })
    }
}
