package dev.qualatia.companion

/**
 * Host feed state for the connectivity banner. Only [Online] allows writes.
 */
enum class ConnectionState {
    Connecting,
    Online,
    /** The live feed is degraded and being restored. */
    Recovering,
    HostSleeping,
    Offline,
    AuthRequired,
    Incompatible;

    /**
     * Recovering and every other non-Online state block writes.
     */
    val allowsWrites: Boolean get() = this == Online
}
