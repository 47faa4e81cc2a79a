/*
 * Renders a Cancel text button as a composable lambda, and pressing it drops the parked high-risk
 * choice without answering.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.qualatia.companion.PermissionAllowScope
import dev.qualatia.companion.PermissionOption
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l

internal class CancelButtonContent(
    private val pendingHighRiskChoice: MutableState<Pair<PermissionOption, PermissionAllowScope>?>,
    private val colors: CompanionColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clearing the pending choice is the whole effect, since respond is never called and no
        // option is sent for this press.
        TextButton(
            onClick = { pendingHighRiskChoice.value = null },
        ) {
            Text(
                l("取消", "Cancel"),
                color = colors.textSecondary,
            )
        }
    }
}
