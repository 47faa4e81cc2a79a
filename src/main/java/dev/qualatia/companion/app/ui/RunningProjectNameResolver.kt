/*
 * Delegates exactly as ProjectNameResolver does; RunningSessionsItem uses it as its function
 * object from workspace name to project name.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.CatalogWorkspace

/** 按工作区名解析所属项目名。 */
internal class RunningProjectNameResolver(
    private val workspaces: List<CatalogWorkspace>,
    private val projects: List<CatalogProject>,
) : (String) -> String {
    override operator fun invoke(workspaceName: String): String =
        projectNameForWorkspace(workspaces, projects, workspaceName)
}
