/*
 * Packs everything a chat message list needs into one object that is itself a
 * LazyListScope-to-Unit function. It can therefore be passed where a lazy list takes its content
 * lambda. Each time the list builds its items, invoke hands the stored values to chatMessageItems.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope

/**
 * Content block for a lazy list. Each invocation forwards the captured controller, lists, maps,
 * scope and clipboard to chatMessageItems, with the receiving LazyListScope
 * appended as the final argument.
 */
class ChatMessageItems(
    private val controller: CollabConversationController,
    private val messages: List<*>,
    private val messageLookup: Map<*, *>,
    private val cardsById: Map<*, *>,
    private val item: CollabSidebarItem,
    private val summary: CollabSpaceSummary?,
    private val agentMembers: List<*>,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val onOpenConversation: (Any?) -> Unit,
    private val spaceId: String,
    private val replyingTo: MutableState<*>?,
    private val clipboard: ClipboardManager,
) : Function1<LazyListScope, Unit> {
    /**
     * Runs on every content pass of the list, reusing the same captured values until a new
     * instance is made.
     */
    override fun invoke(listScope: LazyListScope) {
        // Arguments follow the constructor order, with the list scope last. They must stay aligned
        // with chatMessageItems's parameter order.
        chatMessageItems(
            controller,
            messages,
            messageLookup,
            cardsById,
            item,
            summary,
            agentMembers,
            scope,
            model,
            onOpenConversation,
            spaceId,
            replyingTo,
            clipboard,
            listScope
        )
    }
}
