package dev.qualatia.companion.app.ui

import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.normalizeAgentKey

/**
 * The catalog's entry for an agent id: an exact id (any case) first, then the same normalized key,
 * so "claude-code" finds "claude_code". Null without a catalog or a match.
 */
internal fun catalogAgent(state: UiState, agentId: String): CatalogAgent? {
    val agents = state.catalog?.agents ?: return null
    if (agentId.isBlank()) return null
    return agents.firstOrNull { it.id.equals(agentId, ignoreCase = true) }
        ?: agents.firstOrNull { normalizeAgentKey(it.id) == normalizeAgentKey(agentId) }
}
