/*
 * Draws the "delete this group" label in the theme's danger colour, called like a composable
 * function inside a row.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.qualatia.companion.app.ui.theme.CompanionColors

internal class CollaborationDetailDeleteLabel(private val c: CompanionColors) {
  @Composable
  operator fun invoke(scope: RowScope) {
                          Text("删除此群组", color = c.danger)
                        }
}
