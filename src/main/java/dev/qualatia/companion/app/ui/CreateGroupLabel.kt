/*
 * Draws the dialog's confirm text in the accent colour at semibold weight, passing both wordings
 * to l. The RowScope receiver means it can only be called inside a Row.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.l

/** The confirm label of the create-group dialog. */
@Composable
internal fun RowScope.createGroupLabel() {
    Text(l("创建", "Create"), color = QualatiaTheme.colors.accent, fontWeight = FontWeight.SemiBold)
}
