package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composer
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState

/**
 * Composable content of shape (Composer, Int). It forwards the captured values to
 * CollaborationScreen$lambda$51$2, with Composer and changed appended last. The captured flags
 * value is passed on separately from changed.
 */
class CollaborationScreenLambda51(
    private val uiState: UiState,
    private val model: CompanionModel,
    private val item: CollabSidebarItem,
    private val summary: CollabSpaceSummary?,
    private val text: String,
    private val list: List<*>,
    private val onAction: () -> Unit,
    private val onAction1: (Any?) -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val flags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        `CollaborationScreen$lambda$51$2`(
            uiState,
            model,
            item,
            summary,
            text,
            list,
            onAction,
            onAction1,
            onAction2,
            onAction3,
            flags,
            composer,
            changed
        )
    }
}
