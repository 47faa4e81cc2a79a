package dev.qualatia.companion.app

internal fun CompanionModel.forcedOfflineStep() {
    // Not suspending; the revocation handler runs on the caller's thread.
    handleForcedOfflineByRevocation()
}
