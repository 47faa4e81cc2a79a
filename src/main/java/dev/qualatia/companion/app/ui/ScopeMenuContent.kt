/*
 * Builds a dropdown menu with one item per PermissionAllowScope entry. Choosing an item closes the
 * menu, asks the prompt for the matching allow option and passes it to submitAllow. submitAllow
 * either answers at once through respond or parks the pair in pendingHighRiskChoice for a later
 * confirm or cancel.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.qualatia.companion.PermissionAllowScope
import dev.qualatia.companion.PermissionOption
import dev.qualatia.companion.PermissionPrompt

internal class ScopeMenuContent(
    private val scopeMenuExpanded: MutableState<Boolean>,
    private val prompt: PermissionPrompt,
    private val confirmHighRisk: Boolean,
    private val isHighRisk: Boolean,
    private val pendingHighRiskChoice: MutableState<Pair<PermissionOption, PermissionAllowScope>?>,
    private val respond: (PermissionOption, PermissionAllowScope) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(menuScope: ColumnScope) {
        // Items follow enum declaration order, so a new scope entry adds a menu item with no other
        // change here.
        PermissionAllowScope.entries.forEach { scope ->
            QualatiaDropdownMenuItem(
                text = scope.label,
                onClick = {
                    scopeMenuExpanded.value = false
                    submitAllow(
                        confirmHighRisk = confirmHighRisk,
                        isHighRisk = isHighRisk,
                        respond = respond,
                        pendingHighRiskChoice = pendingHighRiskChoice,
                        option = prompt.resolveAllowOption(scope),
                        scope = scope,
                    )
                },
            )
        }
    }
}

/**
 * Answers with the option at once, or, for a high-risk request while confirmation is on, parks
 * the choice for the confirm dialog. A scope the prompt offers no option for does nothing.
 */
internal fun submitAllow(
    confirmHighRisk: Boolean,
    isHighRisk: Boolean,
    respond: (PermissionOption, PermissionAllowScope) -> Unit,
    pendingHighRiskChoice: MutableState<Pair<PermissionOption, PermissionAllowScope>?>,
    option: PermissionOption?,
    scope: PermissionAllowScope,
) {
    // By this point the menu has already closed, yet no answer is sent and no pending choice is
    // set.
    if (option == null) return
    // With confirmHighRisk and isHighRisk both true, the pair (option, scope) is stored, but if
    // either is false respond runs immediately.
    if (confirmHighRisk && isHighRisk) pendingHighRiskChoice.value = option to scope else respond(option, scope)
}
