/*
 * Draws one collaboration sidebar row and the stacked avatar used for group rows. The row keeps a
 * single remembered menu flag. A long press, the trailing button and the dropdown's dismiss all
 * write that flag, and the flag is also handed to the menu content. Group rows get their avatar
 * and accent from the tag colour, while assistant rows get theirs from the member.
 * CollabGroupAvatar turns the member count into a fixed layout of overlapping avatars inside a
 * square of the given size.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSidebarMember
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.collabMessagePreviewText

/**
 * One sidebar row: a group or an assistant with its avatar, name, last message and unread count.
 * A tap opens the chat; the "..." button or a long press opens [CollabContactRowMenu], whose
 * entries call the handlers (a cleared tag colour arrives as ""). [selected] marks the pinned
 * supervisor row.
 */
@Composable
internal fun CollabContactRow(
    item: CollabSidebarItem,
    selected: Boolean,
    contactGroups: List<CollabContactGroup>,
    onClick: () -> Unit,
    onMarkRead: (Boolean) -> Unit,
    onToggleSupervisor: (String, Boolean) -> Unit,
    onUpdateSpaceTagColor: (String, String) -> Unit,
    onMoveToContactGroup: (String?) -> Unit,
    onDelete: () -> Unit,
) {
    val c = QualatiaTheme.colors
    // Only this flag decides whether the dropdown is open. It is passed into CollabContactRowMenu
    // as well, so the menu entries act on the same state that opened them.
    val showMenu = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (selected) c.accentDim else Color.Transparent)
            .then(longPressModifier(onClick = onClick, onLongPress = { showMenu.value = true }))
            .padding(start = 12.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // When CollabTagPalette.colorFor returns null, the group avatar falls back to the theme
        // accent. Assistant rows derive an avatar from the display name whenever
        // item.member?.botAvatar is null.
        if (item.isGroup) CollabGroupAvatar(item.membersPreview, 40.dp, CollabTagPalette.colorFor(item.tagColor) ?: c.accent)
        else MemberBotAvatarView(item.member?.botAvatar ?: CollabBotAvatarConfig.derive(item.displayName), 40.dp)
        // The weight makes this column take all width left over, so the unread badge and the menu
        // button keep their natural size at the end of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // The dot appears only when the tag colour resolves to a palette colour.
                CollabTagPalette.colorFor(item.tagColor)?.let { Box(Modifier.size(8.dp).clip(CircleShape).background(it)) }
                Text(item.displayName, color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A null member compares unequal to true, so rows without a member never show the
                // star.
                if (item.member?.isSupervisor == true) Icon(Icons.Outlined.Star, contentDescription = "主管", modifier = Modifier.size(13.dp), tint = c.accent)
                // The member count is hidden for groups that report zero members.
                if (item.isGroup && item.memberCount > 0) Text("${item.memberCount}", color = c.textTertiary, fontSize = 12.sp)
            }
            // If there is no last message, or its preview is null, this becomes an empty string so
            // the fallback on the next line applies.
            val preview = item.lastMessage?.preview?.let(::collabMessagePreviewText).orEmpty()
            // An empty preview shows a placeholder for groups. For assistants it shows the
            // member's agent text, which is empty when there is no member.
            Text(preview.ifEmpty { if (item.isGroup) "暂无消息" else item.member?.agent.orEmpty() }, color = c.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Counts of zero or below show no badge. Above 99 the badge is capped, so 150 reads "99+"
        // while 7 reads "7".
        if (item.unreadCount > 0) {
            Text(
                if (item.unreadCount > 99) "99+" else "${item.unreadCount}",
                modifier = Modifier.clip(RoundedCornerShape(50)).background(c.danger).padding(horizontal = 6.dp, vertical = 1.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The Box keeps the button and the dropdown together so the menu is anchored at the
        // button.
        Box {
            // The display name goes into the accessibility label, which makes each row's button
            // distinct.
            IconButton(onClick = { showMenu.value = true }, modifier = Modifier.semantics { contentDescription = "${item.displayName} 更多" }) {
                CollaborationDetailSheetMoreIcon(c)
            }
            QualatiaDropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                // This lambda adapts the menu's nullable tag colour to the String parameter of
                // onUpdateSpaceTagColor. All other handlers pass straight through.
                CollabContactRowMenu(
                    item = item,
                    onMarkRead = onMarkRead,
                    onToggleSupervisor = onToggleSupervisor,
                    onUpdateSpaceTagColor = { spaceId, tagColor -> onUpdateSpaceTagColor(spaceId, tagColor.orEmpty()) },
                    contactGroups = contactGroups,
                    onMoveToContactGroup = onMoveToContactGroup,
                    c = c,
                    onDelete = onDelete,
                    showMenu = showMenu,
                )
            }
        }
    }
}

/**
 * A group's avatar: up to three member avatars laid out on [GroupAvatarSlot]s (fractions of
 * [size]); a group without members shows the group glyph on its tag colour.
 */
@Composable
internal fun CollabGroupAvatar(members: List<CollabSidebarMember>, size: Dp, tint: Color) {
    // At most three members are laid out, and any beyond that are not drawn. Each slot holds x, y
    // and size as fractions, then a stacking order. For 40dp with two members, the first avatar is
    // 24.8dp at the top-left. The second is 24.8dp at offset 15.2dp and drawn above it, so it
    // meets the bottom-right corner. With three members the first is centred horizontally because
    // 0.19 + 0.62 + 0.19 = 1.
    val slots = when (members.size.coerceAtMost(3)) {
        0 -> emptyList()
        1 -> listOf(GroupAvatarSlot(0f, 0f, 1f, 0f))
        2 -> listOf(GroupAvatarSlot(0f, 0f, 0.62f, 0f), GroupAvatarSlot(0.38f, 0.38f, 0.62f, 1f))
        else -> listOf(GroupAvatarSlot(0.19f, 0f, 0.62f, 0f), GroupAvatarSlot(0f, 0.38f, 0.62f, 1f), GroupAvatarSlot(0.38f, 0.38f, 0.62f, 2f))
    }
    Box(Modifier.size(size)) {
        // With no members, a tinted rounded square is drawn with a corner radius of 30% of size.
        // At 40dp that is a 12dp radius holding a 22dp white glyph.
        if (slots.isEmpty()) {
            Box(Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(tint), contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.Groups, contentDescription = null, modifier = Modifier.size(size * 0.55f), tint = Color.White)
            }
        }
        // Indexing members[i] stays in range because there are never more slots than members.
        slots.forEachIndexed { i, slot ->
            MemberBotAvatarView(
                members[i].botAvatar,
                size * slot.slotSize,
                modifier = Modifier.offset(size * slot.x, size * slot.y).zIndex(slot.z),
            )
        }
    }
}
