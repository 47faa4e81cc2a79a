/*
 * Draws a tab's title bar: the title in bold 17sp primary text, centred in a full-width box with
 * 16dp side and 10dp vertical padding. SettingsPageHeader uses the same title style for section
 * pages.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** A tab's top bar: its title centred, as on the conversation list. */
@Composable
fun ScreenHeader(title: String) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), contentAlignment = Alignment.Center) {
        Text(title, color = QualatiaTheme.colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
