/*
 * Wraps a single host API call that creates a named workspace in the given project, optionally on
 * a branch, and returns the CatalogWorkspace from that call; errors propagate to the caller.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.CatalogWorkspace
import dev.qualatia.companion.HostOrigin

/** Creates a workspace in the given project on the host. */
internal class CompanionModelCreateWorkspace(
    private val model: CompanionModel,
    private val origin: HostOrigin,
    private val token: String,
    private val projectId: String,
    private val name: String,
    private val branch: String?
) {
    suspend fun run(): CatalogWorkspace {
        return model.api.createWorkspace(origin, token, projectId, name, branch)
    }
}
