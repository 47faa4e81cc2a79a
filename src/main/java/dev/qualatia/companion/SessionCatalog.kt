package dev.qualatia.companion

/** What the host offers for new conversations (conversation_catalog). */
data class SessionCatalog(
    val projects: List<CatalogProject>,
    val workspaces: List<CatalogWorkspace>,
    val agents: List<CatalogAgent>,
    val tags: List<CatalogTag> = emptyList(),
)
