package dev.qualatia.companion.app.ui

import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.CatalogWorkspace

/** Resolves a workspace id to the display name of its project. */
internal fun projectNameLookup(
    workspaces: List<CatalogWorkspace>,
    projects: List<CatalogProject>
): (String) -> String = { workspaceId -> projectNameForWorkspace(workspaces, projects, workspaceId) }
