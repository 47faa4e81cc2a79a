package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composer
import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.CollabSpaceMessage

/**
 * Forwards two messages, the expanded and isTeamChat flags, the avatar config and nine callbacks to
 * collabMessageRowContent. Several actions share a type, so reordering fields or arguments
 * would silently swap handlers without a compile error.
 */
class CollabMessageRowContent(
    private val message: CollabSpaceMessage,
    private val parent: CollabSpaceMessage,
    private val cards: Map<*, *>,
    private val expanded: Boolean,
    private val isTeamChat: Boolean,
    private val spaceLeadMemberId: String,
    private val avatarConfig: CollabBotAvatarConfig,
    private val agentMembers: List<*>,
    private val onToggleExpand: () -> Unit,
    private val onLoadMore: () -> Unit,
    private val onOpenSession: () -> Unit,
    private val onPickTarget: (Any?) -> Unit,
    private val onReply: () -> Unit,
    private val onCopy: () -> Unit,
    private val onDelete: () -> Unit,
    private val onRetry: () -> Unit,
    private val onCardAction: (Any?) -> Unit,
    private val flags: Int,
    private val moreFlags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        collabMessageRowContent(
            message,
            parent,
            cards,
            expanded,
            isTeamChat,
            spaceLeadMemberId,
            avatarConfig,
            agentMembers,
            onToggleExpand,
            onLoadMore,
            onOpenSession,
            onPickTarget,
            onReply,
            onCopy,
            onDelete,
            onRetry,
            onCardAction,
            flags,
            moreFlags,
            composer,
            changed
        )
    }
}
