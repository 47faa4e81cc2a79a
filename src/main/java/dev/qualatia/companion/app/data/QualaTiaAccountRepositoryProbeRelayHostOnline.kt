/*
 * Reports whether a host's relay tenant answers /health with a 2xx status; bad input or any
 * request error gives false.
 */
package dev.qualatia.companion.app.data

import dev.qualatia.companion.AccountDesktops
import okhttp3.Request

suspend fun QualaTiaAccountRepository.probeRelayHostOnline(relayBase: String, hostId: String): Boolean {
        val cleanRelay = relayBase.trim()
        val rawHostId = AccountDesktops.rawHostId(hostId)
        // Placeholder host ids are never sent over the network.
        if (cleanRelay.isEmpty() || rawHostId.isEmpty() || AccountDesktops.isPlaceholderHostId(rawHostId)) {
            return false
        }
        val healthUrl = AccountDesktops.tenantOrigin(cleanRelay, rawHostId) + "/health"
        return runCatching {
            val request = Request.Builder()
                .url(healthUrl)
                .get()
                .build()
            // execute blocks the calling thread, and use closes the response.
            relayProbeHttp.newCall(request).execute().use { response ->
                response.code in 200..299
            }
        }.getOrDefault(false)
    }
