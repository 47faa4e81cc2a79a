/*
 * Both public buttons hand their arguments to one private AccountButton and differ only in colours
 * and in whether they can be disabled. The primary button is always enabled.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/** The account card's main action: a filled accent button with a title and a subtitle. */
@Composable
fun AccountPrimaryButton(title: String, subtitle: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = QualatiaTheme.colors
    // The subtitle is onAccent at 80% alpha, so it reads one step quieter than the title on the
    // same accent fill.
    AccountButton(title, subtitle, true, colors.accent, colors.onAccent, colors.onAccent.copy(alpha = 0.8f), modifier, onClick)
}

/** The account card's second action: a tinted button with a title and a subtitle. */
@Composable
fun AccountSecondaryButton(title: String, subtitle: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = QualatiaTheme.colors
    // Tinted variant: an accentDim fill, with the title in the accent colour.
    AccountButton(title, subtitle, enabled, colors.accentDim, colors.accent, colors.textSecondary, modifier, onClick)
}

/**
 * Shared body of both buttons, laid out as a minimum-height column with a title over a subtitle.
 */
@Composable
private fun AccountButton(
    title: String,
    subtitle: String,
    enabled: Boolean,
    fill: Color,
    titleColor: Color,
    subtitleColor: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Order matters: the rounded clip comes before background and clickable, so the fill and the
    // ripple stay inside the corners. Padding comes after clickable, so the whole padded area
    // reacts to taps.
    Column(
        modifier = modifier
            .heightIn(min = AccountTokens.minTouch)
            .clip(RoundedCornerShape(AccountTokens.radius))
            .background(if (enabled) fill else fill.copy(alpha = fill.alpha * 0.5f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = AccountTokens.cardPadding, vertical = AccountTokens.gapSmall),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(title, color = titleColor, fontSize = AccountTokens.body, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = subtitleColor, fontSize = AccountTokens.caption)
    }
}
