/*
 * Shows a padded column telling the user that the assistant's underlying agent session holds full
 * tool calls, terminal output and code changes, plus a full-width button that opens that session
 * in chat. The click resolves a session id in the given scope by the same rule as
 * CollaborationMemberOpener, but it also requires a resolved identity first.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ui.theme.CompanionColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun UnderlyingSessionSectionContent(
    colors: CompanionColors,
    item: CollabSidebarItem,
    scope: CoroutineScope,
    model: CompanionModel,
    onOpenConversation: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "可进入该助手的底层 Agent 会话查看完整工具调用、终端输出与代码变更。",
            color = colors.textSecondary,
            fontSize = 13.sp
        )
        // The click returns with no feedback when the item has no member or the member has no
        // resolved identity.
        Button(
            onClick = {
                val m = item.member ?: return@Button
                val id = m.resolvedIdentityId ?: return@Button
                scope.launch {
                    // A stored conversation id wins, and the suspending model lookup runs only
                    // without one, inside the launched coroutine rather than on the click itself.
                    val s = m.conversationId
                        ?: model.resolveCollabMemberSession(id, item.threadId)
                    if (!s.isNullOrBlank()) onOpenConversation(s)
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("在聊天中打开该助手会话") }
    }
}
