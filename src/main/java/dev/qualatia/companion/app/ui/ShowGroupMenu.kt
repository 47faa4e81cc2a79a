/*
 * Opens the group menu by setting the shared visibility state to true whenever invoked.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState

internal class ShowGroupMenu(
    private val showGroupMenuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showGroupMenuState.value = true
    }
}
