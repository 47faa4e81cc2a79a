/*
 * Flips one contact group between collapsed and expanded by removing its id from, or adding it to,
 * the shared set of collapsed ids.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup

internal class ToggleGroupCollapsed(
    private val isCollapsed: Boolean,
    private val group: CollabContactGroup,
    private val collapsedGroupIdsState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // isCollapsed is fixed when the object is built. With true, the id is removed even if it
        // is already gone. Each call assigns a new set.
        collapsedGroupIdsState.value = if (isCollapsed) collapsedGroupIdsState.value - group.groupId else collapsedGroupIdsState.value + group.groupId
    }
}
