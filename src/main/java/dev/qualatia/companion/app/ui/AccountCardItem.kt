/*
 * Renders the settings list's account row as a lazy-list item. The constructor holds the UI state,
 * a navigation callback and theme colors, and the invoke extension draws the card from them. The
 * signed-in flag and the account overview in state pick the title, the pill and the subtitle. The
 * only output is onOpen(SettingsSection.Account) when the row is tapped. No other state is kept,
 * so each recomposition reads state fresh.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.SettingsSection
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l
import dev.qualatia.companion.app.ui.theme.plexMono

/**
 * iOS-style account card: bot avatar badge, account name with a credit
 * balance pill (or a sign-in pill), a one-line subtitle and a chevron.
 * Tapping opens the account section.
 */
internal class AccountCardItem(
    private val state: UiState,
    private val onOpen: (SettingsSection) -> Unit,
    private val colors: CompanionColors,
) {
    /**
     * Because this is an operator extension on LazyItemScope, an instance can be called like a
     * function inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {

    IosSettingsCard {
        // This is null when either accountOverview or its user is missing. Holding it in a local
        // val lets the checks below smart-cast it to non-null.
        val user = state.accountOverview?.user
        // The pill further down repeats the same color literal instead of using this value, so
        // changing one does not change the other.
        val badge = Color(0xFF007AFF)

        // Because clickable comes before padding, the padded area is also part of the tap target.
        // Swapping the two would shrink the touch area to the inner content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpen(SettingsSection.Account) }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BotAvatarBadge(accent = badge, size = 46.dp)

            // Weight 1f gives this column whatever width the avatar and chevron leave. Long text
            // is then clipped here instead of pushing the chevron off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (state.accountSignedIn && user != null) {
                            user.resolvedDisplayName
                        } else {
                            l("Dimo 账号", "Dimo Account")
                        },
                        color = colors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The pill checks only the flag, not the user. Signed in with a null overview
                    // therefore shows "$" followed by formatCredits(0L). The "\$" escape yields a
                    // literal dollar sign rather than a template.
                    if (state.accountSignedIn) {
                        val creditsText =
                            "\$" + QualaTiaAccountRepository.formatCredits(state.accountOverview?.balanceMicro ?: 0L)
                        Text(
                            text = creditsText,
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(Color(0xFF007AFF).copy(alpha = 0.14f))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Color(0xFF007AFF),
                            fontSize = 11.5.sp,
                            fontFamily = plexMono,
                            fontWeight = FontWeight.SemiBold,
                        )
                    } else {
                        Text(
                            text = l("去登录", "Sign In"),
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(colors.accentDim)
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = colors.accent,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                val subtitle = when {
                    // A blank email, or a missing user, falls back to the generic subtitle even
                    // when signed in.
                    state.accountSignedIn && user != null && user.email.isNotBlank() ->
                        user.email + " · " +
                            l("个人中心与云端同步", "Profile & Cloud Sync")
                    else ->
                        l(
                            "跨端同步电脑与模型额度",
                            "Sync desktops & model credits",
                        )
                }
                // A single line with an ellipsis keeps the card height fixed when an email is
                // long.
                Text(
                    text = subtitle,
                    color = colors.textSecondary,
                    fontSize = 12.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // The chevron is decorative with a null description; the row's click action carries
            // the meaning.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.textTertiary,
            )
        }
    }
    }
}
