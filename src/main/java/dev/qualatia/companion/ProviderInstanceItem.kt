/*
 * Describes one provider instance of an agent, with its display name and default flag.
 */
package dev.qualatia.companion

data class ProviderInstanceItem(
    val instanceId: String,
    val agentId: String,
    val displayName: String,
    val isDefault: Boolean,
)
