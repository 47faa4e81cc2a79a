/*
 * Four top-level functions take the values their holder classes captured and forward them to the
 * composables and helpers that draw or act. The two composable ones wrap their target in a
 * @Composable lambda. They call it as a function of a Composer and an Int, passing the composer
 * and changed value they were given, so the target joins the caller's composition. Arguments typed
 * with star projections are cast back to their element types. These casts are unchecked, so a list
 * of the wrong element type fails only when one of its elements is read.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.CollabCard
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.CollabSpaceMessage
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import kotlinx.coroutines.CoroutineScope

// The bodies of CollaborationScreen's lambdas under the names their holder classes
// (CreateAndAddCreatedAction, CollaborationChatPane, ChatMessageItems, CollabMessageRowContent)
// call, each handing its captured values to the piece that does the work. The composable ones get
// the caller's composer and flags.

/** The create-and-add sheet made a member: close it, reload the detail sheet, report the change. */
internal fun createAndAddCreated(
    onMutated: () -> Unit,
    showCreateAndAddSheet: MutableState<*>?,
    scope: CoroutineScope,
    model: CompanionModel,
    spaceId: String,
    workspaceId: String,
    item: CollabSidebarItem,
    liveMembers: MutableState<*>?,
    leadMemberId: MutableState<*>?,
    memberPersona: MutableState<*>?,
    memoryView: MutableState<*>?,
    collectionItems: MutableState<*>?,
) {
    // The !! make all five detail-sheet holders a precondition. Arguments are evaluated first, so
    // a null one throws before launchCollabMemberFromSidebar runs. The third argument is null.
    launchCollabMemberFromSidebar(scope, showCreateAndAddSheet, null, model, spaceId, workspaceId, item, liveMembers!!, leadMemberId!!, memberPersona!!, memoryView!!, collectionItems!!)
    // Called as soon as launchCollabMemberFromSidebar returns.
    onMutated()
}

/** The chat pane: [CollaborationChatView]. */
@Suppress("UNCHECKED_CAST")
internal fun collaborationChatPane(
    uiState: UiState,
    model: CompanionModel,
    item: CollabSidebarItem,
    summary: CollabSpaceSummary?,
    workspaceId: String,
    directItems: List<*>,
    onClosed: () -> Unit,
    onOpenConversation: (Any?) -> Unit,
    onMutated: () -> Unit,
    onBack: () -> Unit,
    flags: Int,
    composer: Composer,
    changed: Int,
) {
    // Wrapping the call and invoking the lambda with the given composer and changed value runs
    // CollaborationChatView inside the caller's composition.
    val chat: @Composable () -> Unit = {
        CollaborationChatView(uiState, model, item, summary, workspaceId, directItems as List<CollabSidebarItem>, onClosed, onOpenConversation, onMutated, onBack)
    }
    (chat as (Composer, Int) -> Unit)(composer, changed)
}

/** The chat's message items, keyed by message id, each drawn by [CollabChatItemContent]. */
@Suppress("UNCHECKED_CAST")
internal fun chatMessageItems(
    controller: CollabConversationController,
    messageList: List<*>,
    messageLookup: Map<*, *>,
    cardsById: Map<*, *>,
    item: CollabSidebarItem,
    summary: CollabSpaceSummary?,
    agentMembers: List<*>,
    scope: CoroutineScope,
    model: CompanionModel,
    onOpenConversation: (Any?) -> Unit,
    spaceId: String,
    replyingTo: MutableState<*>?,
    clipboard: ClipboardManager,
    listScope: LazyListScope,
) {
    // Unchecked cast; from here on, elements are read as CollabSpaceMessage.
    val messages = messageList as List<CollabSpaceMessage>
    // Each row's key comes from its message id, so rows keep their state when messages are added
    // or removed around them. Ids must be unique, because a lazy list rejects duplicate keys.
    listScope.items(messages.size, key = CollaborationChatViewItemKeyLookup({ (it as CollabSpaceMessage).id }, messages)) { index ->
        CollabChatItemContent(
            messages, messageLookup as Map<String, CollabSpaceMessage>, controller, cardsById as Map<String, CollabCard>, item, summary,
            agentMembers as List<CollabSpaceMember>, scope, model, onOpenConversation, spaceId, replyingTo as MutableState<CollabSpaceMessage?>, clipboard,
        )(this, index)
    }
}

/** One message row: [CollabMessageRow]. */
@Suppress("UNCHECKED_CAST")
internal fun collabMessageRowContent(
    message: CollabSpaceMessage,
    parent: CollabSpaceMessage,
    cards: Map<*, *>,
    expanded: Boolean,
    isTeamChat: Boolean,
    spaceLeadMemberId: String,
    avatarConfig: CollabBotAvatarConfig,
    agentMembers: List<*>,
    onToggleExpand: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenSession: () -> Unit,
    onPickTarget: (Any?) -> Unit,
    onReply: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onRetry: () -> Unit,
    onCardAction: (Any?) -> Unit,
    flags: Int,
    moreFlags: Int,
    composer: Composer,
    changed: Int,
) {
    // Same wrapping as the chat pane. Only changed goes on to the lambda.
    val row: @Composable () -> Unit = {
        CollabMessageRow(
            message, parent, cards as Map<String, CollabCard>, expanded, isTeamChat, spaceLeadMemberId, avatarConfig, agentMembers as List<CollabSpaceMember>,
            onToggleExpand, onLoadMore, onOpenSession, onPickTarget, onReply, onCopy, onDelete, onRetry, onCardAction,
        )
    }
    (row as (Composer, Int) -> Unit)(composer, changed)
}
