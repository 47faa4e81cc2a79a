/*
 * Draws one compact, single-line figure on the segmented-track colour, with sizes taken from
 * AccountTokens.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono

/** One figure of the account usage card: a caption over a monospaced value. */
@Composable
fun AccountMetricChip(label: String, value: String, modifier: Modifier = Modifier) {
    val colors = QualatiaTheme.colors
    // Clip comes before background so the fill takes the rounded shape. Padding comes last, so it
    // insets the text inside that fill.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(AccountTokens.radiusSmall))
            .background(colors.segmentedTrack)
            .padding(AccountTokens.gapSmall),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Both lines are held to one line, so chips in a row keep the same height. Longer text is
        // cut, not wrapped.
        Text(label, color = colors.textSecondary, fontSize = AccountTokens.caption, maxLines = 1)
        Text(value, color = colors.textPrimary, fontSize = AccountTokens.body, fontWeight = FontWeight.SemiBold, fontFamily = plexMono, maxLines = 1)
    }
}
