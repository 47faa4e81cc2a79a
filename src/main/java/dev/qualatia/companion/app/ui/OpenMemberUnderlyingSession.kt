/*
 * Finds the underlying session a collab member uses in the sidebar item's thread and opens it,
 * skipping navigation when the lookup throws or yields nothing.
 */
package dev.qualatia.companion.app.ui

import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.app.CompanionModel

/**
 * 解析成员在当前会话线程下对应的底层 session，并打开其对话界面。
 * 解析失败或结果为空时不做导航。
 */
internal suspend fun openMemberUnderlyingSession(
    onOpenConversation: (String) -> Unit,
    model: CompanionModel,
    memberIdentityId: String,
    item: CollabSidebarItem,
) {
    val session = runCatching {
        model.resolveCollabMemberSession(memberIdentityId, item.threadId)
    }.getOrNull()
    // A thrown lookup (null) and an empty or whitespace id are both ignored.
    if (!session.isNullOrBlank()) onOpenConversation(session)
}
