/*
 * Turns invitation text into a PairingInvitation. A prefixed or bare JSON payload supplies the
 * token, the host fields and the origins, while a manual origin plus code becomes a one-origin
 * invitation. Loopback origins are dropped from JSON payloads.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue

/** Parses `qualatia-pairing:` / `dimo-pairing:` / bare JSON invitations. */
object PairingInvitationParser {
    fun parse(raw: String): PairingInvitation {
        var text = raw.trim()
        when {
            text.startsWith("qualatia-pairing:") -> text = text.removePrefix("qualatia-pairing:")
            text.startsWith("dimo-pairing:") -> text = text.removePrefix("dimo-pairing:")
            // Text with neither prefix must start like a JSON object. A prefix followed by
            // non-JSON fails at the parse below with the same message.
            !text.startsWith("{") -> throw PairingException("这不是 Dimo 邀请")
        }
        val root = runCatching {
            JsonValue.parse(text) as JsonValue.Object
        }.getOrNull() ?: throw PairingException("这不是 Dimo 邀请")

        val pairingToken = root.textOrNull("pairing_token") ?: throw PairingException("邀请缺少 pairing token")
        if (!pairingToken.startsWith("vbx_device_") && pairingToken.length > 400) {
            pairingToken.startsWith("vbx_pair_")
        }
        val reachability = parseReachability(root)
        // An empty reachability result falls back to host_urls. If both are empty, the invitation
        // has no targets and origins() throws later.
        val targets = if (reachability.isNotEmpty()) reachability else parseHostUrls(root)
        return PairingInvitation(
            hostId = root.textOrNull("host_id"),
            preset = root.textOrNull("preset"),
            expiresAt = root.textOrNull("expires_at"),
            pairingId = root.textOrNull("pairing_id"),
            pairingToken = pairingToken,
            reachability = targets,
        )
    }

    fun parseManual(origin: String, pairingToken: String): PairingInvitation {
        val token = pairingToken.trim()
        if (token.isEmpty()) throw PairingException("需要连接码")
        // A full invitation pasted into the code field is parsed as one, and the origin argument
        // is ignored.
        if (token.startsWith("qualatia-pairing:") || token.startsWith("dimo-pairing:") || token.startsWith("{")) {
            return parse(token)
        }
        if (token.startsWith("vbx_device_", ignoreCase = true)) {
            throw PairingException("不要粘贴管理员或设备长期口令，请使用电脑上的邀请")
        }
        // The code is upper-cased, e.g. ab12cd becomes AB12CD. HostOrigin.parse is not wrapped
        // here, so anything it throws propagates.
        return PairingInvitation(
            hostId = null,
            preset = "companion",
            expiresAt = null,
            pairingId = null,
            pairingToken = token.uppercase(),
            reachability = listOf(
                ReachabilityTarget(HostOrigin.parse(origin), "manual"),
            ),
        )
    }

    private fun parseReachability(root: JsonValue.Object): List<ReachabilityTarget> {
        val arr = root.arrOrNull("reachability") ?: return emptyList()
        return arr.mapNotNull { item ->
            val obj = item.asObject() ?: return@mapNotNull null
            val originRaw = obj.textOrNull("origin") ?: return@mapNotNull null
            val origin = runCatching { HostOrigin.parse(originRaw) }.getOrNull() ?: return@mapNotNull null
            // The substring match is case-sensitive and also drops any origin that merely contains
            // these texts.
            if (origin.value.contains("127.0.0.1") || origin.value.contains("localhost")) return@mapNotNull null
            ReachabilityTarget(origin, obj.textOrNull("kind") ?: "unknown")
        }
    }

    private fun parseHostUrls(root: JsonValue.Object): List<ReachabilityTarget> {
        val urls = root.arrOrNull("host_urls") ?: return emptyList()
        return urls.mapNotNull { item ->
            val raw = item.asText() ?: return@mapNotNull null
            val origin = runCatching { HostOrigin.parse(raw) }.getOrNull() ?: return@mapNotNull null
            if (origin.value.contains("127.0.0.1") || origin.value.contains("localhost")) return@mapNotNull null
            // host_urls entries carry no kind, so they are tagged lan.
            ReachabilityTarget(origin, "lan")
        }
    }
}
