package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.data.QualaTiaAccountOverview
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l
import dev.qualatia.companion.app.ui.theme.plexMono

@Composable
fun AccountSettingsContent(overview: QualaTiaAccountOverview, colors: CompanionColors, empty: Boolean, model: CompanionModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(AccountTokens.cardPadding),
        verticalArrangement = Arrangement.spacedBy(AccountTokens.gap),
    ) {
        Text(
            text = overview.planDisplayName,
            color = colors.textPrimary,
            fontSize = AccountTokens.title,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = l(
                "支持 Claude / OpenAI / Gemini 等多模型路由与云中继",
                "Multi-model routing (Claude / OpenAI / Gemini) and cloud relay",
            ),
            color = colors.textSecondary,
            fontSize = AccountTokens.caption,
        )
        HorizontalDivider(color = colors.hairline)
        Text(
            text = l("可用模型路由余额", "Available routing balance"),
            color = colors.textSecondary,
            fontSize = AccountTokens.caption,
        )
        // The dollar sign is added here; the amount comes from balanceMicro through formatCredits.
        Text(
            text = "$" + QualaTiaAccountRepository.formatCredits(overview.balanceMicro),
            color = colors.textPrimary,
            fontSize = AccountTokens.display,
            fontWeight = FontWeight.Bold,
            fontFamily = plexMono,
        )
        // With a positive active total the pack summary shows; otherwise the zero-balance hint
        // shows only when empty is set. If neither holds, no line appears here.
        if (overview.activeTotalMicro > 0) {
            // The percentage is truncated by toInt, not rounded: a remainingRatio of 0.257 shows
            // 25%, and 0.999 shows 99%.
            Text(
                text = l(
                    "总额度 $" + QualaTiaAccountRepository.formatCredits(overview.activeTotalMicro) +
                        " · 剩余 " + (overview.remainingRatio * 100).toInt() + "% · " +
                        overview.activeGrants.size + " 个额度包生效中",
                    "Total $" + QualaTiaAccountRepository.formatCredits(overview.activeTotalMicro) +
                        " · " + (overview.remainingRatio * 100).toInt() + "% left · " +
                        overview.activeGrants.size + " active packs",
                ),
                color = colors.textSecondary,
                fontSize = AccountTokens.caption,
            )
        } else if (empty) {
            Text(
                text = l(
                    "余额为 0。充值或订阅后即可使用云端多模型路由与云中继。",
                    "Balance is 0. Top up or subscribe to use cloud model routing and relay.",
                ),
                color = colors.textSecondary,
                fontSize = AccountTokens.caption,
            )
        }
        // Shown in every state, including zero balance, so topping up is always reachable from
        // this card.
        AccountPrimaryButton(
            title = l("去充值", "Top up"),
            subtitle = l("打开充值与订阅页面", "Open top-up and plans page"),
            modifier = Modifier.fillMaxWidth(),
            onClick = { model.openAccountSitePath("/account/plan") },
        )
    }
}
