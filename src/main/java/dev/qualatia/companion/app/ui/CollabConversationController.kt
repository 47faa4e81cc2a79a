package dev.qualatia.companion.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.qualatia.companion.CollabCard
import dev.qualatia.companion.CollabScheduledMessage
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.CollabSpaceMessage
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.mergeCollabMessages
import dev.qualatia.companion.reconcileCollabStreamingDrafts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One open collaboration chat: its messages (paged from the host, newest last), the pending
 * cards, the scheduled sends and, for a group, its members. Every fetch failure keeps what is
 * shown.
 */
class CollabConversationController(
    private val model: CompanionModel,
    private val spaceId: String,
    private val isGroup: Boolean,
    private val scope: CoroutineScope,
) {
    var messages by mutableStateOf(emptyList<CollabSpaceMessage>())
        private set
    var cards by mutableStateOf(emptyList<CollabCard>())
        private set
    var scheduled by mutableStateOf(emptyList<CollabScheduledMessage>())
        private set
    var members by mutableStateOf(emptyList<CollabSpaceMember>())
        private set
    var hasMoreBefore by mutableStateOf(false)
        private set
    var loading by mutableStateOf(true)
        private set
    var loadingOlder by mutableStateOf(false)
        private set

    /** Messages from others that arrived since the user last looked at the newest one. */
    var unreadNewCount by mutableIntStateOf(0)

    /** Long messages the user expanded, by message id. */
    val expandedMessageIds = mutableStateMapOf<String, Boolean>()

    private var oldestSeq: Long? = null

    /** The newest page and, for a group, the members. */
    suspend fun load() {
        runCatching { model.fetchCollabChatState(spaceId, isGroup) }.onSuccess { (page, spaceMembers) ->
            messages = mergeCollabMessages(emptyList(), page.messages, isIncremental = false)
            cards = page.cards
            scheduled = page.scheduled
            hasMoreBefore = page.hasMoreBefore
            oldestSeq = page.oldestSeq
            members = spaceMembers
        }
        loading = false
    }

    /** The page before the oldest message shown. */
    suspend fun loadOlder() {
        val before = oldestSeq ?: return
        if (loadingOlder) return
        loadingOlder = true
        runCatching { model.fetchCollabMessagesPage(spaceId, beforeSeq = before) }.onSuccess { page ->
            messages = mergeCollabMessages(messages, page.messages)
            hasMoreBefore = page.hasMoreBefore
            oldestSeq = page.oldestSeq ?: oldestSeq
        }
        loadingOlder = false
    }

    private var syncing = false

    /**
     * Fetches the newest page and merges it into the messages shown, so new messages, reactions
     * and finished drafts appear. A sync that finds another one running is skipped unless [force]
     * (after the user's own action) is set.
     */
    suspend fun syncIncrementalTail(force: Boolean = false) {
        if (syncing && !force) return
        syncing = true
        runCatching { model.fetchCollabMessagesPage(spaceId) }.onSuccess { page ->
            val known = messages.map { it.id }.toSet()
            messages = reconcileCollabStreamingDrafts(mergeCollabMessages(messages, page.messages), page.messages)
            unreadNewCount += page.messages.count { !it.isFromUser && !it.isStreamingDraft && it.id !in known }
            cards = page.cards
            scheduled = page.scheduled
            if (oldestSeq == null) {
                oldestSeq = page.oldestSeq
                hasMoreBefore = page.hasMoreBefore
            }
        }
        syncing = false
    }

    /** Re-reads a group's members after a change in the detail sheet. */
    suspend fun refreshMembers() {
        if (!isGroup) return
        runCatching { model.fetchCollabSpaceMembersOnly(spaceId) }.onSuccess { members = it }
    }

    fun expandMessageText(message: CollabSpaceMessage) {
        expandedMessageIds[message.id] = true
    }

    fun collapseMessageText(messageId: String) {
        expandedMessageIds.remove(messageId)
    }

    /** Shows a message whole and fetches the newest page again, so a draft gets its final text. */
    fun loadMessageText(message: CollabSpaceMessage) {
        expandMessageText(message)
        scope.launch { syncIncrementalTail(force = true) }
    }
}
