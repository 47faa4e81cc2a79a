/*
 * Wraps projectNameForWorkspace with fixed workspace and project lists, so the 待检查 section can map
 * a name through a plain function.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.CatalogWorkspace

internal class ConversationListReviewProjectName(
    private val workspaces: List<CatalogWorkspace>,
    private val projects: List<CatalogProject>,
) : (String) -> String {
    override fun invoke(name: String): String {
        return projectNameForWorkspace(workspaces, projects, name)
    }
}
