/*
 * Builds the entries of a contact row's dropdown menu inside the caller's ColumnScope. Every
 * entry's click first sets showMenu to false, closing the menu, and then calls its own callback.
 * The read toggle, the divider and the delete entry are always shown. The supervisor, tag-colour
 * and contact-group sections appear only when their conditions hold.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.MarkChatRead
import androidx.compose.material.icons.outlined.MarkChatUnread
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.app.ui.theme.CompanionColors

/**
 * 联系人行 ... 菜单：标已读 / 主管 / 标签色 / 分组移动 / 删除。
 */
@Composable
internal fun ColumnScope.CollabContactRowMenu(
    item: CollabSidebarItem,
    onMarkRead: (read: Boolean) -> Unit,
    onToggleSupervisor: (agentId: String, isSupervisor: Boolean) -> Unit,
    onUpdateSpaceTagColor: (spaceId: String, tagColor: String?) -> Unit,
    contactGroups: List<CollabContactGroup>,
    onMoveToContactGroup: (groupId: String?) -> Unit,
    c: CompanionColors,
    onDelete: () -> Unit,
    showMenu: MutableState<Boolean>,
) {
    // With an unreadCount above zero the entry marks the row read and passes true. With zero, or
    // any lower value, it offers "mark unread" instead and passes false.
    if (item.unreadCount > 0) {
        QualatiaDropdownMenuItem(
            text = "标为已读",
            onClick = {
                showMenu.value = false
                onMarkRead(true)
            },
            leadingIcon = Icons.Outlined.MarkChatRead,
        )
    } else {
        QualatiaDropdownMenuItem(
            text = "标为未读",
            onClick = {
                showMenu.value = false
                onMarkRead(false)
            },
            leadingIcon = Icons.Outlined.MarkChatUnread,
        )
    }

    // Shown only for a non-group row that has a member.
    if (!item.isGroup && item.member != null) {
        val m0 = item.member!!
        // The new flag is worked out once, when the menu is composed. If isSupervisor is true,
        // target is false: the label offers to remove the role, the icon is StarOutline, and the
        // click sends false.
        val target = !m0.isSupervisor
        QualatiaDropdownMenuItem(
            text = if (m0.isSupervisor) "取消主管身份" else "设为主管",
            onClick = {
                showMenu.value = false
                onToggleSupervisor(m0.resolvedIdentityId, target)
            },
            leadingIcon = if (m0.isSupervisor) Icons.Outlined.StarOutline else Icons.Outlined.Star,
        )
    }

    if (item.isGroup) {
        QualatiaDropdownDivider()
        // Adds one entry per palette preset, in the palette's order. Each entry sends that
        // preset's id for item.targetSpaceId.
        for (preset in CollabTagPalette.presets) {
            QualatiaDropdownMenuItem(
                text = "标签颜色：${preset.label}",
                onClick = {
                    showMenu.value = false
                    onUpdateSpaceTagColor(item.targetSpaceId, preset.id)
                },
                swatchColor = preset.color,
            )
        }
        // Sending null instead of a preset id clears the colour.
        QualatiaDropdownMenuItem(
            text = "清除标签颜色",
            onClick = {
                showMenu.value = false
                onUpdateSpaceTagColor(item.targetSpaceId, null)
            },
            leadingIcon = Icons.Outlined.Palette,
        )
    }

    // With an empty contactGroups list the whole section is skipped, divider included.
    if (contactGroups.isNotEmpty()) {
        QualatiaDropdownDivider()
        for (g in contactGroups) {
            QualatiaDropdownMenuItem(
                text = "移至分组：${g.name}",
                onClick = {
                    showMenu.value = false
                    onMoveToContactGroup(g.groupId)
                },
                leadingIcon = Icons.Outlined.Folder,
            )
        }
        // A null groupId means the row is left in no group.
        QualatiaDropdownMenuItem(
            text = "移出分组（未分组）",
            onClick = {
                showMenu.value = false
                onMoveToContactGroup(null)
            },
            leadingIcon = Icons.Outlined.Close,
        )
    }

    QualatiaDropdownDivider()

    // Always the last entry and shown in the danger colour. Its label depends on isGroup.
    QualatiaDropdownMenuItem(
        text = if (item.isGroup) "删除群组" else "删除助手",
        onClick = {
            showMenu.value = false
            onDelete()
        },
        leadingIcon = Icons.Outlined.DeleteOutline,
        textColor = c.danger,
    )
}
