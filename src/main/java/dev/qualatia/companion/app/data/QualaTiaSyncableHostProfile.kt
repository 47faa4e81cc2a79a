/*
 * Holds one host profile record. Only profileId, name and origin must be given; the other fields
 * have defaults, and provisionKind defaults to "http".
 */
package dev.qualatia.companion.app.data

data class QualaTiaSyncableHostProfile(
    val syncKey: String = "",
    val profileId: String,
    val hostId: String = "",
    val name: String,
    val origin: String,
    val provisionKind: String = "http",
    val deviceId: String = "",
    val accessToken: String = "",
    val lastConnectedAt: String = "",
    val updatedAt: String = "",
)
