package dev.qualatia.companion.app

import dev.qualatia.companion.AccountDesktop
import dev.qualatia.companion.DiscoveredLanHost

/**
 * A desktop we can open a session against — either a paired account desktop or
 * a discovered LAN host.
 */
sealed interface DesktopConnectTarget {
    /**
     * Both getters switch over every sealed case, so adding a target type requires updating them
     * before this compiles.
     */
    val hostId: String?
        get() = when (this) {
            is Account -> desktop.hostId
            is Lan -> host.hostId
        }
    val displayName: String
        get() = when (this) {
            is Account -> desktop.displayName
            is Lan -> host.displayName
        }

    data class Account(val desktop: AccountDesktop) : DesktopConnectTarget

    data class Lan(val host: DiscoveredLanHost) : DesktopConnectTarget
}
