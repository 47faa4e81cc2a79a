package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.qualatia.companion.app.Route
import dev.qualatia.companion.app.ui.theme.CompanionColors

/** The dock tab that a route highlights (see [Route.destination]). */
fun getDestination(route: Route): AppDestination = route.destination

/**
 * The shell's floating dock: FloatingWorkspaceCapsuleDock with the tab of [route] selected. A tab
 * tap hands its root route to [onNavigate], the same routes as [navigate]; [badgeCount] is the
 * Team tab's unread badge and [onNewThread] the centre "+" button shown on Chats. The capsule
 * reads its colours from the theme itself, so [colors] is the same palette the shell holds.
 */
@Composable
fun FloatingDock(
    route: Route,
    colors: CompanionColors,
    badgeCount: Int,
    onNavigate: (Route) -> Unit,
    onNewThread: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FloatingWorkspaceCapsuleDock(
        selected = getDestination(route),
        badgeCount = badgeCount,
        onSelect = { destination ->
            onNavigate(
                when (destination) {
                    AppDestination.Conversations -> Route.Conversations
                    AppDestination.Status -> Route.Status
                    AppDestination.Collaboration -> Route.Collaboration
                    AppDestination.Settings -> Route.Settings()
                },
            )
        },
        onNewThread = onNewThread,
        modifier = modifier,
    )
}
