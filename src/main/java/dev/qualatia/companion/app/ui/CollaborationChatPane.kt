package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composer
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState

/**
 * Composable content of shape (Composer, Int). It forwards the captured values to
 * collaborationChatPane, with Composer and changed appended last. The captured flags
 * value is passed on separately from changed.
 */
class CollaborationChatPane(
    private val uiState: UiState,
    private val model: CompanionModel,
    private val item: CollabSidebarItem,
    private val summary: CollabSpaceSummary?,
    private val workspaceId: String,
    private val directItems: List<*>,
    private val onClosed: () -> Unit,
    private val onOpenConversation: (Any?) -> Unit,
    private val onMutated: () -> Unit,
    private val onBack: () -> Unit,
    private val flags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        collaborationChatPane(
            uiState,
            model,
            item,
            summary,
            workspaceId,
            directItems,
            onClosed,
            onOpenConversation,
            onMutated,
            onBack,
            flags,
            composer,
            changed
        )
    }
}
