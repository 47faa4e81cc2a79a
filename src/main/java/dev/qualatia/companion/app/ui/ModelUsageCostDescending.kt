/*
 * Orders model usage rows by costMicro from highest to lowest by swapping the compared arguments.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.app.data.QualaTiaModelUsage

private class ModelUsageCostDescending : Comparator<QualaTiaModelUsage> {
    override fun compare(left: QualaTiaModelUsage, right: QualaTiaModelUsage): Int =
        compareValues(right.costMicro, left.costMicro)
}
