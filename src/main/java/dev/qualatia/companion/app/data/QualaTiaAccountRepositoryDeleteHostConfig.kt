package dev.qualatia.companion.app.data

import dev.qualatia.companion.AccountDesktops
import dev.qualatia.companion.encodeObject

/** Deletes the host config under both the prefixed and the raw host id; request failures are ignored. */
suspend fun QualaTiaAccountRepository.deleteHostConfig(hostId: String) {
        val rawHostId = AccountDesktops.rawHostId(hostId)
        // An empty raw id sends no request.
        if (rawHostId.isEmpty()) return
        listOf("host:$rawHostId", rawHostId).distinct().forEach { requestedHostId ->
            val token = token ?: return
            val body = encodeObject(mapOf("hostId" to requestedHostId))
            // Failures are swallowed so the other id is still tried.
            runCatching {
                requestObject(
                    "/api/account/desktop/host-configs",
                    "DELETE",
                    body,
                    token,
                )
            }
        }
    }
