/*
 * Wraps the top-level composable in a class instance that, when invoked, renders CompanionShell
 * with the held state and model.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composable

import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState

internal class CompanionAppContent(private val state: UiState, private val model: CompanionModel) : @Composable () -> Unit {
    @Composable override fun invoke() {
        CompanionShell(state, model)
    }
}
