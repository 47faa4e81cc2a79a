/*
 * Renders a text button that hides the custom model dialog by setting the shared flag to false,
 * labelled with ThreadSettingsCancelLabel.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.qualatia.companion.app.ui.theme.CompanionColors

@Composable
internal fun ThreadSettingsCancelButton(
    showCustomModelDialog: MutableState<Boolean>,
    colors: CompanionColors,
) {
    TextButton(onClick = { showCustomModelDialog.value = false }) {
        ThreadSettingsCancelLabel(colors)
    }
}
