package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.ProviderInstanceItem
import dev.qualatia.companion.providerInstances

/** Enumerate configured provider instances from the paired host. */
internal suspend fun CompanionModel.providerInstancesOnHost(origin: HostOrigin, token: String): List<ProviderInstanceItem> =
    api.providerInstances(origin, token)
