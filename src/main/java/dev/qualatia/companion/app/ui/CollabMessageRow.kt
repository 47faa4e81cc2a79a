/*
 * Renders one collaboration chat message as a bubble aligned by sender, with its quote, text,
 * cards, hand-offs, recipients, reactions and receipts. It also builds the long-press menu. The
 * message content is parsed once per content value, and the receipts decide a failed flag. That
 * flag colours the receipt line and enables the retry entry. The menu is open exactly while a
 * press position is stored, and its entries depend on ownership, team chat and failure. Two
 * helpers resolve a sender's name to an avatar and to a member id, both by matching member
 * nicknames first.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.CollabCard
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.CollabSpaceMessage
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.collabMessagePreviewText
import dev.qualatia.companion.parseCollabStructuredMessage

/** Quick reactions of the message menu. */
private val CollabQuickReactions = listOf("👍", "❤️", "😂", "🎉")

/**
 * One chat message: the sender's avatar and name (agents), the quoted parent, the text (long text
 * folds to 12 lines), embedded cards and hand-offs, reactions and delivery receipts. A long press
 * opens the message menu: reply, copy, react, distill to memory, save to collection, open the
 * sender's session, hand the message to a member (own group messages), retry (own messages a
 * member failed) and delete.
 */
@Composable
internal fun CollabMessageRow(
    message: CollabSpaceMessage,
    parent: CollabSpaceMessage?,
    cards: Map<String, CollabCard>,
    expanded: Boolean,
    isTeamChat: Boolean,
    spaceLeadMemberId: String?,
    avatarConfig: CollabBotAvatarConfig,
    agentMembers: List<CollabSpaceMember>,
    onToggleExpand: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenSession: () -> Unit,
    onPickTarget: (String) -> Unit,
    onReply: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onRetry: () -> Unit,
    onCardAction: (String) -> Unit,
    onReact: (String) -> Unit = {},
    onDistill: () -> Unit = {},
    onSaveToCollection: () -> Unit = {},
) {
    val c = QualatiaTheme.colors
    val mine = message.isFromUser
    // The remember key is the content, so parsing reruns only when the text changes, for example
    // while a streaming draft grows.
    val parsed = remember(message.envelope.content) { parseCollabStructuredMessage(message.envelope.content) }
    // A null value means the menu is closed. A long press on the bubble stores the press offset,
    // and dismissing resets it to null.
    var menuAnchor by remember { mutableStateOf<Offset?>(null) }
    // The message counts as failed if any receipt has one of these four effective states. A single
    // failed receipt among several delivered ones is enough.
    val failed = message.receipts.any { it.effectiveState in setOf("failed", "timed_out", "limit_reached", "cancelled") }
    // Senders are matched by nickname. When nicknames repeat, the first member in the list wins.
    val senderMember = agentMembers.firstOrNull { it.nickname == message.envelope.sender }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        // Only other senders get an avatar. It animates while the message is a streaming draft,
        // and tapping it opens that sender's session.
        if (!mine) {
            MemberBotAvatarView(
                avatarConfig, 30.dp,
                modifier = Modifier.clickable(onClick = onOpenSession),
                animated = message.isStreamingDraft,
            )
        }
        // The bubble column is capped at 300dp. Own messages align their parts to the end.
        Column(
            Modifier.padding(start = if (mine) 0.dp else 8.dp).widthIn(max = 300.dp),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            if (!mine) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(message.envelope.displaySender, color = c.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    // The lead label appears only in team chats, and only when the matched
                    // member's resolved identity equals spaceLeadMemberId.
                    if (isTeamChat && senderMember != null && senderMember.resolvedIdentityId == spaceLeadMemberId) {
                        Text("负责人", color = c.accent, fontSize = 10.sp)
                    }
                }
            }
            if (parent != null) {
                Text(
                    "回复 ${parent.envelope.displaySender}：${collabMessagePreviewText(parent.envelope.content)}",
                    color = c.textTertiary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The long press is attached to the bubble only. The empty onClick means a plain tap
            // on the bubble does nothing.
            Column(
                Modifier.clip(RoundedCornerShape(14.dp))
                    .background(if (mine) c.accent else c.card)
                    .then(longPressModifier(onClick = {}, onLongPress = { menuAnchor = it }))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                val textColor = if (mine) c.onAccent else c.textPrimary
                if (parsed.cleanText.isNotEmpty()) {
                    // Collapsible text that is not expanded is clipped to 12 lines with an
                    // ellipsis. Everything else is shown with no line limit.
                    Text(
                        parsed.cleanText,
                        color = textColor, fontSize = 15.sp,
                        maxLines = if (parsed.isCollapsible && !expanded) 12 else Int.MAX_VALUE,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (parsed.isCollapsible) {
                    Text(if (expanded) "收起" else "展开全文", Modifier.clickable(onClick = onToggleExpand), color = if (mine) c.onAccent else c.accent, fontSize = 13.sp)
                }
                // While the message is still a draft, this hint calls onLoadMore so the user can
                // ask for the newer text.
                if (message.isStreamingDraft) {
                    Text("正在回复… 点此刷新", Modifier.clickable(onClick = onLoadMore), color = c.textTertiary, fontSize = 12.sp)
                }
                parsed.cards.forEach { card ->
                    val pending = cards[card.id]?.isPending == true
                    Column(
                        Modifier.fillMaxWidth().border(0.6.dp, c.stroke, RoundedCornerShape(10.dp)).padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Any kind other than "approval" is labelled as a question.
                        Text(if (card.kind == "approval") "[审批] ${card.body}" else "[提问] ${card.body}", color = textColor, fontSize = 13.sp)
                        if (pending) {
                            Text(
                                "应用",
                                Modifier.clip(RoundedCornerShape(50)).background(c.accent).clickable { onCardAction(card.id) }.padding(horizontal = 12.dp, vertical = 4.dp),
                                color = c.onAccent, fontSize = 12.sp,
                            )
                        }
                    }
                }
                // A null from or to side of a hand-off prints as empty text around the arrow.
                parsed.handoffs.forEach { handoff ->
                    Text("交接 ${handoff.from.orEmpty()} → ${handoff.to.orEmpty()}：${handoff.summary}", color = textColor, fontSize = 13.sp)
                }
            }
            if (message.envelope.recipientLabels.isNotEmpty()) {
                // Each recipient is prefixed and the results are space-joined, so ["A", "B"] shows
                // "@A @B".
                Text(message.envelope.recipientLabels.joinToString(" ") { "@$it" }, color = c.textTertiary, fontSize = 11.sp)
            }
            val reactions = message.groupedReactions
            if (reactions.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Reactions the user has made are highlighted. Tapping a chip calls the same
                    // onReact that the menu's reaction entries use.
                    reactions.forEach { r ->
                        Text(
                            "${r.emoji} ${r.count}",
                            Modifier.clip(RoundedCornerShape(50))
                                .background(if (r.byUser) c.accentDim else c.segmentedTrack)
                                .clickable { onReact(r.emoji) }
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = c.textPrimary, fontSize = 12.sp,
                        )
                    }
                }
            }
            if (message.receipts.isNotEmpty()) {
                // A receipt without a nickname uses a fixed label, and receipts are separated by
                // two spaces. The whole line turns red when the message failed.
                Text(
                    message.receipts.joinToString("  ") { "${it.nickname ?: "助手"} · ${it.stateLabel}" },
                    color = if (failed) c.danger else c.textTertiary, fontSize = 11.sp,
                )
            }
        }
    }
    // Entries keep a fixed order: reply, copy, the four quick reactions, distill and save, then
    // the conditional entries, with delete always last.
    menuAnchor?.let { anchor ->
        val items = buildList {
            add(ActionMenuItem("回复", onClick = onReply))
            add(ActionMenuItem("复制", onClick = onCopy))
            CollabQuickReactions.forEach { emoji -> add(ActionMenuItem("表态 $emoji", onClick = { onReact(emoji) })) }
            add(ActionMenuItem("提炼为记忆", onClick = onDistill))
            add(ActionMenuItem("保存到收藏", onClick = onSaveToCollection))
            // Only messages from others that are not system messages offer to open the sender's
            // session.
            if (!mine && !message.envelope.isSystem) add(ActionMenuItem("打开助手会话", onClick = onOpenSession))
            // Own messages in a team chat get one entry per agent member. Each entry passes that
            // member's id, not its resolved identity.
            if (mine && isTeamChat) agentMembers.forEach { m -> add(ActionMenuItem("交给 ${m.nickname} 回复", onClick = { onPickTarget(m.id) })) }
            // Retry appears only on the user's own messages that have at least one failed receipt.
            if (mine && failed) add(ActionMenuItem("重试", onClick = onRetry))
            add(ActionMenuItem("删除", danger = true, onClick = onDelete))
        }
        // The menu opens at the press offset, and dismissing it clears the anchor, which closes
        // it.
        ActionMenu(items, onDismiss = { menuAnchor = null }, anchor = anchor)
    }
}

/**
 * The avatar of a message's sender: the group member with that nickname, else the direct chat's
 * member, else one derived from the name (the system gets the master avatar).
 */
internal fun memberAvatarConfig(
    agentMembers: List<CollabSpaceMember>,
    item: CollabSidebarItem,
    sender: String,
    isSystem: Boolean,
): CollabBotAvatarConfig {
    // System messages are checked first, so they get the master avatar even when a member shares
    // the sender name.
    if (isSystem) return CollabBotAvatarConfig.defaultMaster
    agentMembers.firstOrNull { it.nickname == sender }?.let { return it.botAvatar }
    // In a direct chat, the chat's own member is used whatever the sender name is. Group chats
    // skip this step.
    if (!item.isGroup) item.member?.let { return it.botAvatar }
    // When no member matches, the avatar is derived from the sender string itself.
    return CollabBotAvatarConfig.derive(sender)
}

/** The member id behind a sender name: the group member with that nickname, or the direct chat's member. */
internal fun collabSenderMemberId(agentMembers: List<CollabSpaceMember>, item: CollabSidebarItem, sender: String): String =
    agentMembers.firstOrNull { it.nickname == sender }?.resolvedIdentityId
        ?: item.member?.takeIf { !item.isGroup }?.resolvedIdentityId
        ?: sender
