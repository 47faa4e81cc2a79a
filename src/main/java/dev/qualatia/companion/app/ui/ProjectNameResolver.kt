/*
 * Wraps the two catalog lists as a (String) -> String function; each call passes the workspace
 * name to projectNameForWorkspace unchanged.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.CatalogWorkspace

/** 按工作区名解析所属项目名。 */
internal class ProjectNameResolver(
    private val workspaces: List<CatalogWorkspace>,
    private val projects: List<CatalogProject>,
) : (String) -> String {
    override operator fun invoke(workspaceName: String): String =
        projectNameForWorkspace(workspaces, projects, workspaceName)
}
