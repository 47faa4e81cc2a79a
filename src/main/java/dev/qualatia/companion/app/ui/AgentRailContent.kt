/*
 * Shows a horizontal strip of agent items, or a notice when the list is empty; the selected id
 * lives in a caller-owned MutableState that each tap overwrites.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.app.ui.theme.CompanionColors

/**
 * [AgentRailContent] 横向 Agent 选择条内容。
 */
@Composable
private fun AgentRailContent(
    agents: List<CatalogAgent>,
    colors: CompanionColors,
    agentIdState: MutableState<String>,
) {
    if (agents.isEmpty()) {
        Text(
            text = "Host 上还没有已启用的 Agent",
            modifier = Modifier.padding(14.dp),
            color = colors.textTertiary,
            fontSize = 13.sp,
        )
    } else {
        LazyRow(modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps item state attached to its agent when the list reorders; ids must
            // be unique, as LazyRow rejects duplicate keys.
            items(agents, key = { it.id }) { agent ->
                val isSelected = agent.id == agentIdState.value
                AgentRailItem(
                    agent = agent,
                    selected = isSelected,
                    onClick = { agentIdState.value = agent.id },
                )
            }
        }
    }
}
