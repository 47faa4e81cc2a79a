package dev.qualatia.companion.app.ui

import dev.qualatia.companion.app.Route

/**
 * The last tab route the shell showed. CompanionShell writes it while a tab is on screen and
 * reads it back while a thread or the pairing screen covers the tabs.
 */
class TabRouteHolder {
    var route: Route = Route.Conversations
}
