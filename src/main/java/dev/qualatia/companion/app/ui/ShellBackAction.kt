package dev.qualatia.companion.app.ui

import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState

/**
 * Holds the values captured at construction; every invoke passes that same snapshot to
 * shellBack.
 */
internal class ShellBackAction(private val isPairRoute: Boolean, private val model: CompanionModel, private val isThreadRoute: Boolean, private val showsSettingsSub: Boolean, private val inCollabThread: Boolean, private val state: UiState) : () -> Unit {
    override fun invoke() {
        shellBack(isPairRoute,model,isThreadRoute,showsSettingsSub,inCollabThread,state)
    }
}
