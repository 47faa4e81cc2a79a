/*
 * Bundles one agent's model choices with its title, icon, key and nullable active value.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.SessionConfigChoice

data class ProviderModelGroup(
    val agentId: String,
    val title: String,
    val iconSvg: String,
    val modelKey: String,
    val choices: List<SessionConfigChoice>,
    val activeValue: String?,
)
