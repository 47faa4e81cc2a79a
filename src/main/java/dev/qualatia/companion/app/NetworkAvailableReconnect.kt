package dev.qualatia.companion.app

import dev.qualatia.companion.ConnectionState

/** Network regained: reconnect immediately unless online with a live socket. */
internal fun CompanionModel.networkAvailableReconnect() {
    // Skips only when Online with no recorded socket-down time; otherwise reconnects now.
    if (_state.value.connection != ConnectionState.Online || socketDownSinceMs != null) {
        connLog("network available -> immediate reconnect")
        scheduleReconnect("network-change", immediate = true)
    }
}
