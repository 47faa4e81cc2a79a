/*
 * Calls the model's account refresh only when the state reports a signed-in user; otherwise it
 * does nothing.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState

suspend fun refreshAccountIfSignedIn(state: UiState, model: CompanionModel) {
    if (state.accountSignedIn) {
        model.refreshAccount()
    }
}
