/*
 * Finds the conversation tied to a collab member and hands its id to a navigation callback.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.app.CompanionModel

/**
 * 打开成员对应的会话：优先 member.conversationId，否则调用 resolveCollabMemberSession 解析；结果非空白时打开。
 */
internal suspend fun CollaborationMemberOpener(
    member: CollabSpaceMember,
    model: CompanionModel,
    item: CollabSidebarItem,
    onOpenConversation: (String) -> Unit
) {
    // The model lookup suspends, so callers need a coroutine; it runs only when the member has no
    // stored conversation id.
    val s = member.conversationId
        ?: model.resolveCollabMemberSession(member.resolvedIdentityId, item.threadId)
    // Null or blank results open nothing.
    if (!s.isNullOrBlank()) onOpenConversation(s)
}
