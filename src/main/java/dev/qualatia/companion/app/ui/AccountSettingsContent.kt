/*
 * Holds three account-settings card bodies that share one name: a plan-and-balance card, a 30-day
 * per-model usage card and a paired-computers card. Each lays out a padded column with
 * AccountTokens spacing and picks its Chinese or English text through l(). The data comes in from
 * the caller as an account overview, usage rows and totals, or UiState. The code only formats and
 * shows that data. It hands actions back to CompanionModel (opening the plan page, syncing hosts)
 * or to the onOpen callback. The usage card keeps its inputs in private read-only fields and draws
 * them when invoked, so new data needs a new instance.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.SettingsSection
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.data.QualaTiaAccountOverview
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import dev.qualatia.companion.app.data.QualaTiaModelUsage
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l
import dev.qualatia.companion.app.ui.theme.plexMono

/**
 * Plan card: plan name, tagline, current balance, an optional quota or empty-balance line, and a
 * top-up button. empty is passed in by the caller and is not derived here from balanceMicro.
 */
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
        // The balance is the repository's formatCredits text for balanceMicro with a dollar sign
        // put in front; the conversion from micro units happens inside formatCredits.
        Text(
            text = "$" + QualaTiaAccountRepository.formatCredits(overview.balanceMicro),
            color = colors.textPrimary,
            fontSize = AccountTokens.display,
            fontWeight = FontWeight.Bold,
            fontFamily = plexMono,
        )
        // A positive activeTotalMicro takes priority over empty. If the total is zero or less and
        // empty is false, no line is shown under the balance. The percentage truncates, so a
        // remainingRatio of 0.437 gives 43.7, which shows as 43%.
        if (overview.activeTotalMicro > 0) {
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
        // The top-up button always hands the fixed plan path to the model, whatever the balance.
        AccountPrimaryButton(
            title = l("去充值", "Top up"),
            subtitle = l("打开充值与订阅页面", "Open top-up and plans page"),
            modifier = Modifier.fillMaxWidth(),
            onClick = { model.openAccountSitePath("/account/plan") },
        )
    }
}

/** 账户设置卡片内容 —— 近 30 天按模型的路由调用与消耗。 */
internal class AccountSettingsContent(
    private val rows: List<QualaTiaModelUsage>,
    private val colors: CompanionColors,
    private val overview: QualaTiaAccountOverview,
    private val spent30d: Long,
    private val reqs30d: Int,
    private val tokens30d: Long,
) {
    /**
     * Invoking the instance draws the usage card. An empty rows list shows only a notice, and the
     * chips are then hidden even if the 30-day totals are non-zero.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier       = Modifier.fillMaxWidth().padding(AccountTokens.cardPadding),
            verticalArrangement = Arrangement.spacedBy(AccountTokens.gap),
        ) {
            if (rows.isEmpty()) {
                Text(
                    l("近 30 天暂无模型路由调用记录", "No routing calls in the last 30 days"),
                    color    = colors.textSecondary,
                    fontSize = AccountTokens.caption,
                )
            } else {
                // The three chips split the row width equally because each has weight 1.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AccountTokens.gapSmall),
                    verticalAlignment = Alignment.Top,
                ) {
                    AccountMetricChip(
                        modifier = Modifier.weight(1f),
                        label = l("30天消耗", "30d spend"),
                        value = "$" + QualaTiaAccountRepository.formatCredits(spent30d),
                    )
                    AccountMetricChip(
                        modifier = Modifier.weight(1f),
                        label = l("请求次数", "Requests"),
                        value = reqs30d.toString(),
                    )
                    AccountMetricChip(
                        modifier = Modifier.weight(1f),
                        label = l("总 Token", "Tokens"),
                        value = QualaTiaAccountRepository.formatCompact(tokens30d),
                    )
                }

                // Keeps the six most expensive models. sortedByDescending is stable, so rows with
                // the same cost stay in their input order.
                val topUsage = rows.sortedByDescending { it.costMicro }.take(6)
                // topUsage is never empty here because rows is not empty, so maxOf cannot throw.
                // The floor of 1 stops a division by zero when every cost is 0.
                val maxCost = topUsage.maxOf { it.costMicro }.coerceAtLeast(1L)
                // Screen readers get one sentence for the whole chart, with entries joined by a
                // full-width semicolon. A model with no entry in modelNames falls back to its raw
                // modelId.
                val chartDescription = topUsage.joinToString("；") { usage ->
                    val name = overview.usage30d.modelNames[usage.modelId] ?: usage.modelId
                    "$name $" + QualaTiaAccountRepository.formatCredits(usage.costMicro)
                }
                Text(
                    l("近 30 天各模型消耗占比", "30-day spend by model"),
                    color    = colors.textSecondary,
                    fontSize = AccountTokens.caption,
                )
                // The chart is a fixed 64 dp tall with bars aligned to the bottom, so a bar's
                // height fraction is its share of those 64 dp.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .semantics { contentDescription = chartDescription },
                    horizontalArrangement = Arrangement.spacedBy(AccountTokens.gapSmall),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    topUsage.forEach { usage ->
                        val fraction = (usage.costMicro.toFloat() / maxCost).coerceIn(0.06f, 1f)
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight(fraction)
                                .clip(RoundedCornerShape(AccountTokens.radiusSmall))
                                .background(colors.accent),
                        )
                    }
                }
                // The list repeats topUsage in the same order as the bars, so the n-th row
                // describes the n-th bar.
                topUsage.forEach { usage ->
                    val name = overview.usage30d.modelNames[usage.modelId] ?: usage.modelId
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AccountTokens.gapSmall),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            name,
                            color = colors.textPrimary,
                            fontSize = AccountTokens.body,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.weight(1f),
                        )
                        // This shows the request count with a localized unit, then the cost in the
                        // monospace font so the figures line up.
                        Text(
                            "${usage.requests} ${l("次", "req")} · $" + QualaTiaAccountRepository.formatCredits(usage.costMicro),
                            color = colors.textSecondary,
                            fontSize = AccountTokens.caption,
                            fontFamily = plexMono,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Paired-computers card: a tappable summary row that opens the Connection section, and a button
 * that starts an account host sync.
 */
@Composable
internal fun AccountSettingsContent(
  state: UiState,
  model: CompanionModel,
  online: Boolean,
  colors: CompanionColors,
  syncedCount: Int,
  route: String,
  lastSyncText: String,
  onOpen: (SettingsSection) -> Unit,
) {
  Column(
    modifier = Modifier.fillMaxWidth().padding(AccountTokens.cardPadding),
    verticalArrangement = Arrangement.spacedBy(AccountTokens.gap),
  ) {
    // Whole row opens the connection settings
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = AccountTokens.minTouch)
        .clickable(
          onClickLabel = l("管理已配对电脑", "Manage paired computers"),
          onClick = { onOpen(SettingsSection.Connection) },
        ),
      horizontalArrangement = Arrangement.spacedBy(AccountTokens.gap),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The computer badge uses the accent colour only while online is true, and the tertiary
      // colour otherwise.
      ColoredIconBadge(
        Icons.Rounded.Computer,
        if (online) colors.accent else colors.textTertiary,
      )
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        Text(
          text = if (syncedCount > 0) {
            // The count is put straight into the text, so 1 gives "1 computer(s) linked" in
            // English.
            l("已关联 $syncedCount 台电脑", "$syncedCount computer(s) linked")
          } else {
            l("尚未关联电脑", "No computers linked")
          },
          color = colors.textPrimary,
          fontSize = AccountTokens.title,
          fontWeight = FontWeight.SemiBold,
        )
        // route and lastSyncText come from the caller already formatted and are joined with a
        // middle dot.
        Text(
          text = "$route · $lastSyncText",
          color = colors.textSecondary,
          fontSize = AccountTokens.caption,
        )
        // The pairing hint is shown only when no computer is linked.
        if (syncedCount == 0) {
          Text(
            text = l(
              "在桌面端登录同一账号或扫码配对后自动同步",
              "Sign in on desktop or scan to pair; sync is automatic",
            ),
            color = colors.textSecondary,
            fontSize = AccountTokens.caption,
          )
        }
      }
      // The chevron has no content description; the row's click label already states the action.
      Icon(
        imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = colors.textTertiary,
      )
    }
    // While state.accountSyncingHosts is true, the button shows a syncing title and is disabled,
    // which blocks a second request until the state clears.
    AccountSecondaryButton(
      title = l(
        if (state.accountSyncingHosts) "正在同步…" else "立即同步",
        if (state.accountSyncingHosts) "Syncing…" else "Sync now",
      ),
      subtitle = l("立即同步账号下的电脑", "Sync computers on this account now"),
      enabled = !state.accountSyncingHosts,
      modifier = Modifier.fillMaxWidth(),
      onClick = { model.syncAccountHosts(true) },
    )
  }
}
