/*
 * Renders the Confirm Allow button that completes a high-risk allow parked by submitAllow, by
 * clearing the pending choice and then sending the option and scope captured at construction
 * through respond.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import dev.qualatia.companion.PermissionAllowScope
import dev.qualatia.companion.PermissionOption
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l

internal class ConfirmAllowButtonContent(
    private val pendingHighRiskChoice: MutableState<Pair<PermissionOption, PermissionAllowScope>?>,
    private val respond: (PermissionOption, PermissionAllowScope) -> Unit,
    private val option: PermissionOption,
    private val scope: PermissionAllowScope,
    private val colors: CompanionColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The option and scope come from the constructor rather than from pendingHighRiskChoice,
        // so clearing the state first does not lose what respond receives.
        TextButton(
            onClick = {
                pendingHighRiskChoice.value = null
                respond(option, scope)
            },
        ) {
            // Danger color and SemiBold weight set this button apart from Cancel's secondary text.
            Text(
                l("确认允许", "Confirm Allow"),
                color = colors.danger,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
