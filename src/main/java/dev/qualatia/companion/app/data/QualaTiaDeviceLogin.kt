/*
 * Groups the request id, verifier, verify URL and timing values of one device login.
 */
package dev.qualatia.companion.app.data

data class QualaTiaDeviceLogin(
    val requestId: String,
    val verifier: String,
    val verifyUrl: String,
    val expiresIn: Int,
    val interval: Int
)
