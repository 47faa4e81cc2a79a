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
 * scope and clipboard to CollaborationScreen$lambda$53$1, with the receiving LazyListScope
 * appended as the final argument.
 */
class CollaborationScreenLambda53(
    private val controller: CollabConversationController,
    private val list: List<*>,
    private val map: Map<*, *>,
    private val map1: Map<*, *>,
    private val item: CollabSidebarItem,
    private val summary: CollabSpaceSummary?,
    private val list1: List<*>,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val onAction: (Any?) -> Unit,
    private val text: String,
    private val state: MutableState<*>?,
    private val clipboard: ClipboardManager,
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        `CollaborationScreen$lambda$53$1`(
            controller,
            list,
            map,
            map1,
            item,
            summary,
            list1,
            scope,
            model,
            onAction,
            text,
            state,
            clipboard,
            listScope
        )
    }
}
