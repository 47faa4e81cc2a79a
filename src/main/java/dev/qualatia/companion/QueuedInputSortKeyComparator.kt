package dev.qualatia.companion

import kotlin.comparisons.compareValues

/** Orders queued inputs by sortKey only. */
class QueuedInputSortKeyComparator : Comparator<QueuedInput> {
    /**
     * compareValues puts null sortKeys first; equal keys compare as zero.
     */
    override fun compare(a: QueuedInput, b: QueuedInput): Int =
        compareValues(a.sortKey, b.sortKey)
}
