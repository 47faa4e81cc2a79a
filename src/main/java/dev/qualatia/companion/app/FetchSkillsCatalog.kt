/*
 * Returns the host's skills catalog by passing origin and token straight to the model's api.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.ExtensionCatalogItem
import dev.qualatia.companion.HostOrigin

internal suspend fun CompanionModel.fetchSkillsCatalog(origin: HostOrigin, token: String): List<ExtensionCatalogItem> = api.listSkillsCatalog(origin, token)
