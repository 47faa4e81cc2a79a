package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.SessionCatalog

private class NewConversationSheetProjectAction(
    private val project: CatalogProject,
    private val catalog: SessionCatalog,
    private val selectedProjectId: MutableState<String?>,
    private val selectedAgentId: MutableState<String?>,
    private val selectedModelId: MutableState<String?>,
    private val selectedModeId: MutableState<String>,
) : Function0<Unit> {

    /**
     * Zero-argument callback that forwards the project, catalog and four selection states to
     * selectNewConversationProject. Only selectedModeId, the mode id, is non-null.
     */
    override fun invoke(): Unit = selectNewConversationProject(
        project = project,
        catalog = catalog,
        selectedProjectId = selectedProjectId,
        selectedAgentId = selectedAgentId,
        selectedModelId = selectedModelId,
        selectedModeId = selectedModeId,
    )
}

/**
 * Picks [project] for the new conversation. The agent, model and mode picks are left as they
 * are: the catalog offers the same agents for every project.
 */
private fun selectNewConversationProject(
    project: CatalogProject,
    catalog: SessionCatalog,
    selectedProjectId: MutableState<String?>,
    selectedAgentId: MutableState<String?>,
    selectedModelId: MutableState<String?>,
    selectedModeId: MutableState<String>,
) {
    selectedProjectId.value = project.id
}
