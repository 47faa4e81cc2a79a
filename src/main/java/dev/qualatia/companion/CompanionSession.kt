package dev.qualatia.companion

import dev.qualatia.remote.v1.DeviceCredential
import dev.qualatia.remote.v1.ServerCapabilities

/** A paired host identity together with the credential and server capabilities. */
data class CompanionSession(
    val origin: HostOrigin,
    val credential: DeviceCredential,
    val capabilities: ServerCapabilities,
)
