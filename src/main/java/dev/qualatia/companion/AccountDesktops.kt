package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue
import java.util.Locale

/**
 * Parses the desktops linked to an account and collapses generic-named aliases of the same
 * machine into a single entry.
 */
internal object AccountDesktops {
    private const val DESKTOP_KIND = "local"
    private const val HOST_ID_PREFIX = "host:"

    /** Placeholder/device-origin ids that are not a real desktop. */
    private val PLACEHOLDER_HOST_IDS =
        setOf("local-desktop", "remote-desktop", "default", "localhost")

    private val PLACEHOLDER_HOST_PREFIXES =
        listOf("session:", "web:", "profile:", "origin:")

    /** Host names treated as generic/unset rather than identifying a machine. */
    private val GENERIC_HOST_NAMES =
        setOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
        )

    fun rawHostId(hostId: String): String = hostId.trim().removePrefix(HOST_ID_PREFIX)

    fun isPlaceholderHostId(hostId: String): Boolean {
        val lowered = rawHostId(hostId).lowercase(Locale.ROOT)
        if (lowered.isEmpty() || lowered in PLACEHOLDER_HOST_IDS) return true
        return PLACEHOLDER_HOST_PREFIXES.any { lowered.startsWith(it) }
    }

    fun isGenericHostName(name: String): Boolean =
        name.trim().lowercase(Locale.ROOT) in GENERIC_HOST_NAMES

    fun parse(root: JsonValue.Object): List<AccountDesktop> {
        val desktops = LinkedHashMap<String, AccountDesktop>()
        val hosts = arrOrNull(root, "hosts").orEmpty()
        val records = arrOrNull(root, "records").orEmpty()
        for (element in hosts + records) {
            val row = asObject(element) ?: continue
            val snapshot = objOrNull(row, "snapshot") ?: row
            val kind = textOrNull(snapshot, "kind")?.trim().orEmpty().ifEmpty { DESKTOP_KIND }
            if (kind != DESKTOP_KIND) continue
            val hostId = rawHostId(textOrEmpty(snapshot, "hostId"))
            if (isPlaceholderHostId(hostId)) continue
            val seen = textAny(snapshot, "lastSeenAt", "updatedAt").trim()
            val existing = desktops[hostId]
            desktops[hostId] =
                AccountDesktop(
                    hostId = hostId,
                    hostName = existing?.hostName ?: textOrEmpty(snapshot, "hostName").trim().ifEmpty { "" },
                    osType = existing?.osType.orEmpty().ifEmpty { textOrEmpty(snapshot, "osType").trim() },
                    osArch = existing?.osArch.orEmpty().ifEmpty { textOrEmpty(snapshot, "osArch").trim() },
                    lastSeenAt = maxOf(existing?.lastSeenAt.orEmpty(), seen),
                )
        }
        return desktops.values.sortedByDescending { it.lastSeenAt }
    }

    /**
     * Collapses desktops with a generic host name that share the same OS + arch into one entry,
     * keeping every alias that is reachable right now (on the LAN and/or cloud-online). When
     * none is reachable, the most recently seen paired alias is kept, or else the most recently
     * seen one. Desktops with a descriptive host name are all kept.
     */
    fun deduplicate(
        desktops: List<AccountDesktop>,
        onlineLanHostIds: Set<String> = emptySet(),
        pairedHostIds: Set<String> = emptySet(),
    ): List<AccountDesktop> {
        val onlineRaw = onlineLanHostIds.map { rawHostId(it).lowercase(Locale.ROOT) }.filter(String::isNotEmpty).toSet()
        val pairedRaw = pairedHostIds.map { rawHostId(it).lowercase(Locale.ROOT) }.filter(String::isNotEmpty).toSet()
        val valid = desktops.filter { !isPlaceholderHostId(it.hostId) }

        // Generic-named desktops are grouped per OS type + arch; distinct platforms are never merged.
        val (generic, described) = valid.partition { isGenericHostName(it.hostName) }
        val collapsed = mutableListOf<AccountDesktop>()
        for (group in generic.groupBy { it.osType.trim().lowercase(Locale.ROOT) to it.osArch.trim().lowercase(Locale.ROOT) }.values) {
            val onlineAlias = group.filter { isOnline(onlineRaw, it) }
            collapsed += if (onlineAlias.isNotEmpty()) {
                onlineAlias
            } else {
                val paired = group.filter { isPaired(pairedRaw, it) }
                listOf(((if (paired.isNotEmpty()) paired else group).sortedByDescending { it.lastSeenAt }).first())
            }
        }
        return (described + collapsed).sortedWith(
            compareByDescending<AccountDesktop> { isOnline(onlineRaw, it) }
                .thenByDescending { isPaired(pairedRaw, it) }
                .thenByDescending { it.lastSeenAt },
        )
    }

    private fun isOnline(onlineRaw: Set<String>, desktop: AccountDesktop): Boolean =
        desktop.cloudOnline || rawHostId(desktop.hostId).lowercase(Locale.ROOT) in onlineRaw

    private fun isPaired(pairedRaw: Set<String>, desktop: AccountDesktop): Boolean =
        rawHostId(desktop.hostId).lowercase(Locale.ROOT) in pairedRaw

    /**
     * Picks the relay base: the server's public origin, else its relay host (with a non-default
     * port), else the configured default.
     */
    fun relayBase(server: AssignedRelayServer?, defaultBase: String): String {
        val publicOrigin = server?.publicOrigin?.trim()?.trimEnd(*charArrayOf()).orEmpty()
        if (publicOrigin.isNotEmpty()) {
            return if ("://" !in publicOrigin) "https://$publicOrigin" else publicOrigin
        }
        val relayHost = server?.relayHost?.trim().orEmpty()
        if (relayHost.isNotEmpty()) {
            val port = server?.relayPort ?: 0
            return if (port > 0 && port != 443) "https://$relayHost:$port" else "https://$relayHost"
        }
        return defaultBase.trim().trimEnd(*charArrayOf())
    }

    fun tenantOrigin(relayBase: String, hostId: String): String =
        relayBase.trimEnd(*charArrayOf()) + "" + rawHostId(hostId)
}
