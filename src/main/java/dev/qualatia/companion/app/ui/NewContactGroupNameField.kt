/*
 * Binds an outlined text field two-way to a caller-owned name state. Each edit replaces the stored
 * value and recomposition shows it. The text is kept exactly as typed, with no trimming.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Content slot of the create-contact-group alert: an outlined name field.
 */
internal class NewContactGroupNameField(
    private val newContactGroupName: MutableState<String>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        OutlinedTextField(
            newContactGroupName.value,
            { newContactGroupName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("群名称") },
            singleLine = true,
        )
    }
}
