package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState

/**
 * Hands each tapped target to toggleTarget on the shared selection state.
 */
internal class CollaborationChatViewTargetToggle(
    private val selectedTargets: MutableState<List<String>>
) : (String) -> Unit {
    override fun invoke(target: String) {
        selectedTargets.toggleTarget(target)
    }
}

/** Adds the target to the selection, or removes it when it is already selected. */
private fun MutableState<List<String>>.toggleTarget(target: String) {
    value = if (target in value) value - target else value + target
}
