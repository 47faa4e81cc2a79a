/*
 * Draws the floating capsule dock as the content of an animated-visibility block. Its selection
 * comes from getDestination(tabRoute), its badge shows the collaboration unread count, and taps
 * navigate or open a new chat.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.Route
import dev.qualatia.companion.app.UiState

internal class CompanionShellDock(private val tabRoute: Route, private val state: UiState, private val model: CompanionModel) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        FloatingWorkspaceCapsuleDock(selected = getDestination(tabRoute), badgeCount = state.collabUnreadCount, onSelect = { model.navigate(it) }, onNewThread = { model.openNewChatLanding() })
    }
}
