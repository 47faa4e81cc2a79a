/*
 * Returns the MCP extension catalog that the API lists for the given host origin and token.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.ExtensionCatalogItem
import dev.qualatia.companion.HostOrigin

internal suspend fun listMcpCatalog(
    model: CompanionModel,
    origin: HostOrigin,
    token: String,
): List<ExtensionCatalogItem> {
    return model.api.listMcpCatalog(origin, token)
}
