/*
 * Holds one device connect request's outcome: request and host ids, status, SAS code, optional
 * credential.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.DeviceCredential

data class DeviceConnectRequestResult(
    val requestId: String,
    val hostId: String,
    val hostName: String?,
    val sasCode: String,
    val status: String,
    val credential: DeviceCredential?,
)
