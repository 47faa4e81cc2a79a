/*
 * Turns the work of marking a chat read into a callback that takes no arguments. The class holds
 * the scope, model, workspace id and the five Compose state holders, and invoke passes them all to
 * markOpenedChatRead. That function launches a coroutine in the scope and runs markThreadRead
 * there with true as its third argument. The callback does not wait for the read marking to
 * finish.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because it implements Function0<Unit>, an instance can be passed anywhere a plain () -> Unit
 * callback is expected.
 */
class MarkOpenedChatReadAction(
    private val scope: CoroutineScope,
    private val item: CollabSidebarItem,
    private val model: CompanionModel,
    private val activeWorkspaceId: String,
    private val sidebarItemsState: MutableState<List<CollabSidebarItem>>,
    private val contactGroupsState: MutableState<List<CollabContactGroup>>,
    private val spacesState: MutableState<List<CollabSpaceSummary>>,
    private val loadingState: MutableState<Boolean>,
    private val activeChatItemState: MutableState<CollabSidebarItem?>,
) : Function0<Unit> {
  override fun invoke() {
        markOpenedChatRead( scope,
       item,
       model,
       activeWorkspaceId,
       sidebarItemsState,
       contactGroupsState,
       spacesState,
       loadingState,
       activeChatItemState, )
    }
}

internal fun markOpenedChatRead( scope: CoroutineScope,
    item: CollabSidebarItem,
    model: CompanionModel,
    activeWorkspaceId: String,
    sidebarItemsState: MutableState<List<CollabSidebarItem>>,
    contactGroupsState: MutableState<List<CollabContactGroup>>,
    spacesState: MutableState<List<CollabSpaceSummary>>,
    loadingState: MutableState<Boolean>,
    activeChatItemState: MutableState<CollabSidebarItem?>) {
  // The same scope both launches this coroutine and is passed down to markThreadRead, and launch
  // does not wait for that call to complete.
  scope.launch {
    markThreadRead( model,
       item,
       true,
       activeWorkspaceId,
       scope,
       sidebarItemsState,
       contactGroupsState,
       spacesState,
       loadingState,
       activeChatItemState,  )
  }
}
