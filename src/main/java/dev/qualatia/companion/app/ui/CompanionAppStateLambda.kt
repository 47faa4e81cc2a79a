package dev.qualatia.companion.app.ui

import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState

/**
 * Holds the values captured at construction; every invoke passes that same snapshot to
 * companionAppLambda.
 */
internal class CompanionAppStateLambda(private val enabled: Boolean, private val model: CompanionModel, private val connected: Boolean, private val paired: Boolean, private val ready: Boolean, private val state: UiState) : () -> Unit {
    override fun invoke() {
        companionAppLambda(enabled,model,connected,paired,ready,state)
    }
}
