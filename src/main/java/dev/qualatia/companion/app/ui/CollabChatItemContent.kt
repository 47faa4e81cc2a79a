/*
 * Renders one row of the collaborative chat list and turns each gesture on that message into a
 * call on the model or the conversation controller. Screen state comes in through the constructor
 * fields. Every invoke reads the message at the given index. Network actions run in scope and
 * swallow failures with runCatching. Each then syncs or reloads through the controller, whether
 * the call succeeded or failed, so the list follows the host.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import dev.qualatia.companion.CollabCard
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.CollabSpaceMessage
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.lookupCollabReplyMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 群聊消息列表 `items { ... }` 中单条消息行的内容：
 * 解析被回复的原消息与展开状态，组装各操作回调后交给 [CollabMessageRow] 渲染。
 * 外层状态以构造器字段注入。
 */
internal class CollabChatItemContent(
    private val items: List<CollabSpaceMessage>,
    private val messageLookup: Map<String, CollabSpaceMessage>,
    private val conv: CollabConversationController,
    private val cardsById: Map<String, CollabCard>,
    private val item: CollabSidebarItem,
    private val spaceSummary: CollabSpaceSummary?,
    private val agentMembers: List<CollabSpaceMember>,
    private val scope: CoroutineScope,
    private val model: CompanionModel,
    private val onOpenConversation: (String) -> Unit,
    private val spaceId: String,
    private val replyingTo: MutableState<CollabSpaceMessage?>,
    private val clipboard: ClipboardManager,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must pass an index taken from this same
        // list.
        val message = items[index]
        val parentMessage = lookupCollabReplyMessage(messageLookup, message.inReplyTo)
        // A missing id and an id mapped to false both mean collapsed; only an explicit true
        // expands.
        val expanded = conv.expandedMessageIds[message.id] == true
        CollabMessageRow(
            message = message,
            parent = parentMessage,
            cards = cardsById,
            expanded = expanded,
            isTeamChat = item.isGroup,
            spaceLeadMemberId = spaceSummary?.leadMemberId,
            avatarConfig = memberAvatarConfig(
                agentMembers,
                item,
                message.envelope.sender,
                message.envelope.isSystem,
            ),
            agentMembers = agentMembers,
            onToggleExpand = {
                if (expanded) {
                    // The toggle uses the expanded value captured when the row was composed, so a
                    // tap flips the state the row was drawn with. Collapsing needs only the id,
                    // while expanding takes the whole message.
                    conv.collapseMessageText(message.id)
                } else {
                    conv.expandMessageText(message)
                }
            },
            onLoadMore = {
                conv.loadMessageText(message)
            },
            onOpenSession = {
                scope.launch {
                    // The sender's member id is resolved from agentMembers at tap time. Navigation
                    // runs inside the coroutine because session resolution is a suspend call.
                    openMemberUnderlyingSession(
                        onOpenConversation,
                        model,
                        collabSenderMemberId(agentMembers, item, message.envelope.sender),
                        item,
                    )
                }
            },
            onPickTarget = { uuid ->
                scope.launch {
                    // Forwards this message's original content to the single picked member,
                    // threaded as a reply to this message through message.id.
                    runCatching {
                        model.postCollabMessage(
                            spaceId,
                            message.envelope.content, listOf(uuid),
                            message.id,
                        )
                    }
                    // Placed after runCatching, so the forced tail sync runs whether the forward
                    // succeeded or failed.
                    conv.syncIncrementalTail(force = true)
                }
            },
            onReply = {
                replyingTo.value = message
            },
            onCopy = {
                clipboard.setText(
                    AnnotatedString(message.envelope.content),
                )
            },
            onDelete = {
                scope.launch {
                    // Delete failures are swallowed. The chat is then reloaded, since the tail sync's
                    // merge never drops a message the desktop no longer has.
                    runCatching {
                        model.deleteCollabMessage(
                            spaceId,
                            message.id,
                        )
                    }
                    // Unlike the other actions, this does a full load, and it does so on both
                    // success and failure.
                    conv.load()
                }
            },
            onRetry = {
                scope.launch {
                    // Retry failures are swallowed the same way; the tail is then force-synced.
                    runCatching {
                        // Resends with the original recipients and the original reply parent, not
                        // with message.id, so the retry is a new post in the same thread. No
                        // operation id is passed here.
                        model.postCollabMessage(
                            spaceId,
                            message.envelope.content, message.envelope.to, message.inReplyTo,
                        )
                    }
                    conv.syncIncrementalTail(force = true)
                }
            },
            onCardAction = { cardId ->
                scope.launch {
                    runCatching {
                        // This handler only ever sends the decision "approve"; it offers no other
                        // decision.
                        model.resolveCollabPendingCard(
                            cardId,
                            decision = "approve",
                        )
                    }
                    // Forced sync after the card call, regardless of its outcome, so the card's
                    // new state can appear.
                    conv.syncIncrementalTail(force = true)
                }
            },
            onReact = CollabReactionHandler(scope, conv, model, spaceId, message),
            onDistill = DistillMessageAction(scope, model, spaceId, message),
            onSaveToCollection = SaveToCollectionAction(scope, message, model, spaceId),
        )
    }
}
