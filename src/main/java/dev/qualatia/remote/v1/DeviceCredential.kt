package dev.qualatia.remote.v1

/** The long-term credential a host issues to this phone when pairing or approving a connect. */
data class DeviceCredential(val access_token: String, val device_id: String)
