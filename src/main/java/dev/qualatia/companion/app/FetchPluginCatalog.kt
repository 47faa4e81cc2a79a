package dev.qualatia.companion.app

import dev.qualatia.companion.ExtensionCatalogItem
import dev.qualatia.companion.HostOrigin

/** Lists the available QualaTia plugins. */
internal suspend fun CompanionModel.fetchPluginCatalog(origin: HostOrigin, token: String): List<ExtensionCatalogItem> = api.listPluginCatalog(origin, token)
