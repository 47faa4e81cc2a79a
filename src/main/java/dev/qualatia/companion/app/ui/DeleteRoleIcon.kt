/*
 * A small delete icon, 16 dp, tinted with the theme's danger colour.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.qualatia.companion.app.ui.theme.CompanionColors

@Composable
internal fun DeleteRoleIcon(c: CompanionColors) {
  // contentDescription is null, so accessibility services treat the icon as decorative; any label
  // has to come from the enclosing control.
  Icon(Icons.Outlined.DeleteOutline, contentDescription = null, tint = c.danger, modifier = Modifier.size(16.dp))
}
