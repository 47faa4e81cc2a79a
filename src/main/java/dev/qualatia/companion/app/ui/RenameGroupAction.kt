/*
 * Starts renaming a contact group: it closes the group menu, fills the edit text with the group's
 * current name, then marks that group as the one being renamed.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup

internal class RenameGroupAction(
    private val group: CollabContactGroup,
    private val showGroupMenuState: MutableState<Boolean>,
    private val renameContactGroupTextState: MutableState<String>,
    private val renamingContactGroupState: MutableState<CollabContactGroup?>,
) : () -> Unit {
    override fun invoke() {
        showGroupMenuState.value = false
        renameContactGroupTextState.value = group.name
        // The text is filled in before this is set, so anything shown once this becomes non-null
        // starts from the existing name.
        renamingContactGroupState.value = group
    }
}
