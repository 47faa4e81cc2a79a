/*
 * Derives a discovered host's id, cloud-service flag and display label from its origin and name.
 */
package dev.qualatia.companion

data class DiscoveredLanHost(
    val origin: String,
    val hostId: String?,
    val name: String,
) {
    val id: String get() = hostId ?: origin

    val isCloudService: Boolean
        get() = origin.contains("/t/") ||
            origin.contains("relay-service.example") ||
            origin.contains("remote-host.example")

    val displayName: String
        get() {
            val trimmed = name.trim()
            if (trimmed.isNotEmpty() && !trimmed.startsWith("http")) {
                return trimmed
            }
            return origin.removePrefix("http://").removePrefix("https://")
        }
}
