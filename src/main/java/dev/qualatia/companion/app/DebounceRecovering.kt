package dev.qualatia.companion.app

import dev.qualatia.companion.ConnectionPolicy
import dev.qualatia.companion.ConnectionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Debounce showing "recovering": after a short delay, flip the connection to Recovering only if the
 * policy says the link has been down long enough and the state still shows Online.
 */
suspend fun debounceRecovering(model: CompanionModel) {
    delay(ConnectionPolicy.RECOVERING_DEBOUNCE_MS)
    // Both checks run after the delay, so a socket that came back or a state that already left
    // Online keeps its value.
    if (ConnectionPolicy.shouldShowRecovering(model.socketDownSinceMs, System.currentTimeMillis()) &&
        model._state.value.connection == ConnectionState.Online
    ) {
        model.connLog("down > debounce -> Recovering")
        model._state.update { it.copy(connection = ConnectionState.Recovering) }
    }
}
