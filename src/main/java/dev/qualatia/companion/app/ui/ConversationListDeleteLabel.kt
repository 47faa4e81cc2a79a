/*
 * Composable row label showing the delete text in the theme's danger color, callable only inside a
 * Row.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.qualatia.companion.app.ui.theme.CompanionColors

@Composable
fun RowScope.ConversationListDeleteLabel(colors: CompanionColors) {
    Text("删除", color = colors.danger)
}
