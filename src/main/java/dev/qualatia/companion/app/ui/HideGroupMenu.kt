/*
 * Closes the group menu by writing false into the shared visibility state whenever invoked.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState

internal class HideGroupMenu(
    private val showGroupMenuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showGroupMenuState.value = false
    }
}
