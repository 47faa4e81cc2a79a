/*
 * Holds one host's id, name, device id, stored reachability entries and last sync details, plus an
 * optional selected project.
 */
package dev.qualatia.companion.app.data

data class HostProfile(
    val hostId: String,
    val name: String,
    val deviceId: String,
    val reachability: List<StoredReachability>,
    val lastSuccessOrigin: String?,
    val lastSyncAt: Long?,
    val selectedProjectId: String? = null,
)
