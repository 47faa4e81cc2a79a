/*
 * Shows the connected SAS capsule within an animated visibility scope while the UI state holds a
 * connected notice.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState

internal class HostNoticesContent(
    private val state: UiState,
    private val model: CompanionModel,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // A null notice shows nothing, and the dismiss reference is remembered per model.
        state.connectedSasNotice?.let { connectedNotice ->
            ConnectedSasCapsule(connectedNotice, remember(model) { model::dismissConnectedSasNotice })
        }
    }
}
