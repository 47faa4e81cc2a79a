/*
 * Draws a centred column with a muted icon, a title and, when a cta label is given, a
 * PrimaryButton. The icon's contentDescription is null, so accessibility services skip it and the
 * title carries the meaning.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** A centred empty state: icon, title and, when given, one call-to-action button. */
@Composable
fun EmptyState(icon: ImageVector, title: String, cta: String? = null, onCta: () -> Unit = {}) {
    val colors = QualatiaTheme.colors
    Column(
        modifier = Modifier.padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(44.dp), tint = colors.textTertiary)
        Text(title, color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // onCta defaults to a no-op, so a caller that passes only a cta label gets a button that
        // does nothing when tapped.
        if (cta != null) PrimaryButton(text = cta, onClick = onCta)
    }
}
