package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.SessionCatalog

private class NewConversationSheetProjectAction(
    private val project: CatalogProject,
    private val catalog: SessionCatalog,
    private val state: MutableState<String?>,
    private val state1: MutableState<String?>,
    private val state2: MutableState<String?>,
    private val state3: MutableState<String>,
) : Function0<Unit> {

    /**
     * Zero-argument callback that forwards the project, catalog and four selection states to
     * newConversationSheetAction3. Only state3, the mode id, is non-null.
     */
    override fun invoke(): Unit = newConversationSheetAction3(
        project = project,
        catalog = catalog,
        selectedProjectId = state,
        selectedAgentId = state1,
        selectedModelId = state2,
        selectedModeId = state3,
    )
}

/**
 * Picks [project] for the new conversation. The agent, model and mode picks are left as they
 * are: the catalog offers the same agents for every project.
 */
private fun newConversationSheetAction3(
    project: CatalogProject,
    catalog: SessionCatalog,
    selectedProjectId: MutableState<String?>,
    selectedAgentId: MutableState<String?>,
    selectedModelId: MutableState<String?>,
    selectedModeId: MutableState<String>,
) {
    selectedProjectId.value = project.id
}
