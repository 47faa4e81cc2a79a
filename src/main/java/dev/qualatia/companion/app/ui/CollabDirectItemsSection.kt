/*
 * Draws the direct-items section of a lazy list item as one section card. The title string ends
 * with the item count, and the content builds a CollabContactsContent from the same list and state
 * holders this object holds, then invokes it. On a skippable recomposition the item group is
 * skipped whole.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.CoroutineScope

/**
 * CollaborationScreen 목록의 item 블록 — 직접 대화 항목 섹션 카드를 그린다.
 * 카드 제목에는 항목 수가 붙는다.
 */
internal class CollabDirectItemsSection(
    private val directItems: List<CollabSidebarItem>,
    private val colors: CompanionColors,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val activeWorkspaceId: String,
    private val contactGroupsState: MutableState<List<CollabContactGroup>>,
    private val activeChatItemState: MutableState<CollabSidebarItem?>,
    private val sidebarItemsState: MutableState<List<CollabSidebarItem>>,
    private val spacesState: MutableState<List<CollabSpaceSummary>>,
    private val loadingState: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(itemScope: LazyItemScope, composer: Composer, i: Int) {
        // Runs the body unless bits 0 and 4 of i read as exactly 0b10000 while the composer is
        // skipping. For example, i = 16 gives 16 and 17 = 16, so the item may skip, while i = 17
        // gives 17, so it always draws.
        if (i and 0b10001 != 0b10000 || !composer.skipping) {
            if (isTraceInProgress()) {
                // The trace key and the source label only identify this item in a trace. They do
                // not affect drawing.
                traceEventStart(2126772528, i, -1,
                    "dev.qualatia.companion.app.ui.CollaborationScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CollaborationScreen.kt:850)")
            }
            // The title always carries directItems.size, so an empty list shows (0). The content
            // gets the same state holders this section received. The card is drawn with this
            // item's composer: a composable lambda called as (Composer, Int).
            val card: @Composable () -> Unit = { CollabSectionCard(
                title = "\u52a9\u624b (${directItems.size})",
                content = {
                    CollabContactsContent(
                        directItems,
                        colors,
                        scope,
                        model,
                        activeWorkspaceId,
                        contactGroupsState,
                        activeChatItemState,
                        sidebarItemsState,
                        spacesState,
                        loadingState
                    )()
                },
            ) }
            // The composable lambda is called directly as (Composer, Int) with the fixed value 48
            // rather than i, so the card gets its own flags.
            @Suppress("UNCHECKED_CAST")
            (card as Function2<Composer, Int, Unit>)(composer, 48)
            // Closes the trace event opened above, and only when a trace is running.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the card from the earlier composition without running the card lambda again.
            composer.skipToGroupEnd()
        }
    }
}
