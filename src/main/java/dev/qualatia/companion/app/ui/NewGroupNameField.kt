/*
 * Binds an outlined, single-line text field to a caller-owned name state. The state is overwritten
 * on every edit, so recomposition always shows the latest text.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Outlined single-line field for the new group's name. */
internal class NewGroupNameField(
    private val newGroupName: MutableState<String>,
) : @Composable () -> Unit {
    /**
     * The layout and label are the same as in NewContactGroupNameField; only the bound state
     * differs.
     */
    @Composable override fun invoke() {
        OutlinedTextField(
            newGroupName.value,
            { newGroupName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("群名称") },
            singleLine = true,
        )
    }
}
