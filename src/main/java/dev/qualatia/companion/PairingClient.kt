package dev.qualatia.companion

import dev.qualatia.companion.app.data.HostProfile
import dev.qualatia.remote.v1.DeviceCredential
import dev.qualatia.remote.v1.JsonValue
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Read timeout: 60s for non-GET requests, shorter for GETs (15s on a private LAN). */
fun requestReadTimeoutMs(method: String, isPrivateLan: Boolean): Int = when {
    // Compared case-insensitively; every other method, HEAD included, gets 60s.
    method.equals("GET", ignoreCase = true) -> if (isPrivateLan) 15_000 else 20_000
    else -> 60_000
}

/**
 * The phone's side of pairing with a desktop host: redeeming an invitation, asking the desktop to
 * approve a connect (the desktop shows the same SAS code), and finding hosts through health probes,
 * LAN discovery and rendezvous.
 *
 * Host endpoints: POST /api/v1/pairing/redeem, POST /api/v1/pairing/connect-requests,
 * GET /api/v1/pairing/connect-requests/{id}, GET /health, and on any known endpoint (a relay or
 * the host) GET /api/v1/rendezvous/hosts/{hostId} and GET /api/v1/rendezvous/codes/{code}.
 */
class PairingClient(private val transport: HttpTransport = UrlConnectionTransport()) {
    fun redeem(origin: HostOrigin, pairingToken: String, deviceName: String, replaceExistingMobile: Boolean): CompanionSession {
        val root = send(
            "POST",
            origin.resolve("/api/v1/pairing/redeem"),
            mapOf("pairing_token" to pairingToken, "device_name" to deviceName, "replace_existing_mobile" to replaceExistingMobile),
        )
        val credential = parseCredential(root) ?: throw PairingException("电脑未返回连接凭据")
        val capabilities = parseServerCapabilities((root.objOrNull("capabilities") ?: JsonValue.Object(emptyMap())).encode())
        return CompanionSession(origin, credential, capabilities)
    }

    suspend fun requestConnect(
        hostOrigin: HostOrigin,
        deviceLabel: String,
        replaceExistingMobile: Boolean,
        accountToken: String?,
    ): DeviceConnectRequestResult = withContext(Dispatchers.IO) {
        val body = linkedMapOf<String, Any?>("device_label" to deviceLabel, "replace_existing_mobile" to replaceExistingMobile)
        if (accountToken != null) body["account_token"] = accountToken
        parseConnectResult(send("POST", hostOrigin.resolve("/api/v1/pairing/connect-requests"), body))
    }

    suspend fun pollConnect(origin: HostOrigin, requestId: String): DeviceConnectRequestResult = withContext(Dispatchers.IO) {
        parseConnectResult(send("GET", origin.resolve("/api/v1/pairing/connect-requests/$requestId"), null))
    }

    /** An IOException means the host was not reached; any other failure means it answered. */
    private fun send(method: String, url: String, body: Map<String, Any?>?): JsonValue.Object {
        val headers = if (body != null) mapOf("content-type" to "application/json") else emptyMap()
        val response = transport.execute(method, url, headers, body?.let(::encodeObject))
        val root = runCatching { JsonValue.parse(response.body) as JsonValue.Object }.getOrNull()
        if (response.status in 200..299) return root ?: throw PairingException("电脑返回了无法识别的数据")
        if (response.status == 409 && root?.textOrNull("error") == "mobile_device_conflict") {
            throw MobileDeviceConflictException(root.textOrEmpty("existing_device_name"))
        }
        AccountLinkFailure.fromReason(root?.textOrNull("reason"))?.let { throw AccountLinkException(it) }
        if (response.status in 502..504) throw HostUnreachableException(response.status)
        throw PairingException(root?.textOrNull("message") ?: "配对失败（${response.status}）")
    }

    private fun parseConnectResult(root: JsonValue.Object) = DeviceConnectRequestResult(
        requestId = root.textOrEmpty("request_id"),
        hostId = root.textOrEmpty("host_id"),
        hostName = root.textOrNull("host_name"),
        sasCode = root.textOrEmpty("sas_code"),
        status = root.textOrEmpty("status"),
        credential = parseCredential(root),
    )

    private fun parseCredential(root: JsonValue.Object): DeviceCredential? {
        val credential = root.objOrNull("credential") ?: return null
        val token = credential.textOrNull("access_token")?.takeIf { it.isNotBlank() } ?: return null
        return DeviceCredential(access_token = token, device_id = credential.textOrEmpty("device_id"))
    }

    companion object {
        private const val DESKTOP_PORT = 17890

        /** The official relay; QUALATIA_RELAY_URL points it elsewhere, e.g. at this machine. */
        val DEFAULT_OFFICIAL_RELAY_BASE: String =
            System.getenv("QUALATIA_RELAY_URL")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
                ?: "https://cloud-relay.example"

        private val relayBases = mutableSetOf<String>()

        /** Relay origins are kept without surrounding blanks or a trailing slash. */
        fun migrateLegacyRelayOrigin(origin: String): String = origin.trim().trimEnd('/')

        /** Remembers the relay in front of a /t/<hostId> URL, so rendezvous can ask it later. */
        fun rememberRelayBase(origin: String) {
            val base = origin.substringBefore("/t/", "").trimEnd('/')
            if (base.isNotEmpty()) synchronized(relayBases) { relayBases += base }
        }

        suspend fun probeHostHealth(rawOrigin: String, timeoutMs: Int, expectedHostId: String?): DiscoveredLanHost? =
            withContext(Dispatchers.IO) {
                val origin = runCatching { HostOrigin.parse(rawOrigin) }.getOrNull() ?: return@withContext null
                val health = getJson(origin.resolve("/health"), timeoutMs) ?: return@withContext null
                val hostId = health.textOrNull("host_id")?.takeIf { it.isNotBlank() }
                if (expectedHostId != null && hostId != expectedHostId) return@withContext null
                DiscoveredLanHost(origin.value, hostId, health.textOrEmpty("name"))
            }

        suspend fun probeLanHost(url: String, profile: HostProfile): DiscoveredLanHost? =
            probeHostHealth(url, 1_500, profile.hostId.takeIf { !it.startsWith("host:") })

        /**
         * Probes the desktop port on every address of this device's IPv4 LAN (/24), and the
         * emulator's host when [emulator]. QUALATIA_LAN_HOSTS ("host[:port],...") replaces that list.
         */
        suspend fun discoverLanHosts(emulator: Boolean): List<DiscoveredLanHost> = coroutineScope {
            val configured = System.getenv("QUALATIA_LAN_HOSTS")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            val hosts = configured ?: (lanAddresses() + if (emulator) listOf("10.0.2.2") else emptyList())
            hosts.map { host ->
                val origin = if (':' in host) "http://$host" else "http://$host:$DESKTOP_PORT"
                async { probeHostHealth(origin, 800, null) }
            }.awaitAll().filterNotNull()
        }

        private fun lanAddresses(): List<String> =
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress }
                .flatMap { address ->
                    val prefix = address.hostAddress.orEmpty().substringBeforeLast('.')
                    (1..254).map { "$prefix.$it" }
                }
                .distinct()

        /** Asks every known endpoint (the given origins and the relays) where the host is now. */
        suspend fun resolveRendezvousOrigins(hostId: String, knownOrigins: List<String>): List<String> =
            rendezvous("/api/v1/rendezvous/hosts/${URLEncoder.encode(hostId, "UTF-8")}", knownOrigins)

        /** Asks the known endpoints which host holds a short pairing code, and where it is. */
        suspend fun resolvePairingCodeRendezvous(code: String, knownOrigins: List<String>): List<String> =
            rendezvous("/api/v1/rendezvous/codes/${URLEncoder.encode(code.trim().uppercase(), "UTF-8")}", knownOrigins)

        private suspend fun rendezvous(path: String, knownOrigins: List<String>): List<String> = withContext(Dispatchers.IO) {
            val endpoints = knownOrigins + synchronized(relayBases) { relayBases.toList() } + DEFAULT_OFFICIAL_RELAY_BASE
            endpoints.map(::migrateLegacyRelayOrigin).filter { it.isNotEmpty() }.distinct()
                .flatMap { endpoint -> getJson(endpoint + path, 2_500)?.arrOrNull("origins").orEmpty().mapNotNull { it.asText() } }
                .distinct()
        }

        private fun getJson(url: String, timeoutMs: Int): JsonValue.Object? = runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            try {
                if (connection.responseCode !in 200..299) return@runCatching null
                JsonValue.parse(connection.inputStream.reader(Charsets.UTF_8).readText()) as? JsonValue.Object
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }
}
