/*
 * Treats a socket closed for auth reasons as being forced offline by revocation.
 */
package dev.qualatia.companion.app

internal fun CompanionModel.onSocketAuthClosed() {
    handleForcedOfflineByRevocation()
}
