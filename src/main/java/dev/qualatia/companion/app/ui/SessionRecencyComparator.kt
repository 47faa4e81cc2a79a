/*
 * Orders map entries of session lists by descending updatedEpochMs of each list's first session,
 * so 200 precedes 100; empty lists count as 0.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.updatedEpochMs

private class SessionRecencyComparator<T> : Comparator<T> {
  override fun compare(
    a: T,
    b: T,
  ): Int {
    val (a, b) = a as Map.Entry<String, List<KanbanSessionSummary>> to b as Map.Entry<String, List<KanbanSessionSummary>>
    val bMax = b.value.firstOrNull()?.updatedEpochMs ?: 0L
    val aMax = a.value.firstOrNull()?.updatedEpochMs ?: 0L
    return compareValues(bMax, aMax)
  }
}
