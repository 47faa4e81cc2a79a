/*
 * Returns a composable lambda for an agent row: the avatar, the agent's name, and a small
 * tertiary-coloured marker when this agent is the current one. The scope argument is used only to
 * reach Modifier.weight for the name text.
 */
package dev.qualatia.companion.app.ui.timeline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.agentDisplayName
import dev.qualatia.companion.app.ui.AgentAvatar
import dev.qualatia.companion.app.ui.theme.CompanionColors

// Title slot content for an agent entry in the engine handoff sheet.
internal fun agentTitleContent(
    agent: CatalogAgent,
    colors: CompanionColors,
    scope: ColumnScope,
    currentAgentId: String,
): @Composable () -> Unit = {
    AgentAvatar(
        agentId = agent.id,
        size = 26.dp,
        iconSvg = agent.iconSvg,
        displayName = agent.displayName,
    )
    with(scope) {
        // A blank display name falls back to agentDisplayName with the agent id and an empty
        // second argument.
        Text(
            text = agent.displayName.ifBlank { agentDisplayName(agent.id, "") },
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 14.5.sp,
        )
    }
    if (agent.id.equals(currentAgentId, ignoreCase = true)) {
        // Ids are compared ignoring case, so "Abc" and "abc" both count as the current agent.
        Text(
            "当前",
            color = colors.textTertiary,
            fontSize = 11.sp,
            modifier = Modifier,
        )
    }
}
