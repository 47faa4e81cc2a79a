/*
 * Renders the cancel button of the create-contact-group alert. Clicking it only hides the alert
 * and leaves any typed name in its state.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DismissCreateContactGroupAlertButton(
    private val showCreateContactGroupAlert: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        TextButton(onClick = { showCreateContactGroupAlert.value = false }) {
            Text("取消")
        }
    }
}
