/*
 * Renders a text button for the create-group alert that, when clicked, only hides the alert by
 * setting its flag to false.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelCreateGroupButton(
    private val showCreateGroupAlert: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { showCreateGroupAlert.value = false }) { cancelLabel() }
    }
}
