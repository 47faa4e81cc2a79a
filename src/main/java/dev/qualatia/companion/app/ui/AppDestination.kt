/*
 * Defines four fixed destinations, each carrying a Chinese title, an English title, an outlined
 * icon and a rounded selectedIcon. The two titles are resolved into one string through l inside
 * composition.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.rounded.BarChart as RoundedBarChart
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Groups as RoundedGroups
import androidx.compose.material.icons.rounded.Settings as RoundedSettings
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import dev.qualatia.companion.app.ui.theme.l

enum class AppDestination(
    val title: String,
    val englishTitle: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector
) {
    /**
     * Declaration order sets each ordinal and the order of entries, so Conversations is ordinal 0
     * and Settings is ordinal 3.
     */
    Conversations("会话", "Chats", Icons.Outlined.ChatBubbleOutline, Icons.Rounded.ChatBubble),
    Status("看板", "Board", Icons.Outlined.BarChart, Icons.Rounded.RoundedBarChart),
    Collaboration("协作", "Team", Icons.Outlined.Groups, Icons.Rounded.RoundedGroups),
    Settings("设置", "Settings", Icons.Outlined.Settings, Icons.Rounded.RoundedSettings);

    @Composable
    fun localizedTitle(): String = l(title, englishTitle)
}
