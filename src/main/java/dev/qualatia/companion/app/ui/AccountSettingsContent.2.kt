package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.data.QualaTiaAccountOverview
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import dev.qualatia.companion.app.data.QualaTiaModelUsage
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.l
import dev.qualatia.companion.app.ui.theme.plexMono

/** 账户设置卡片内容 —— 近 30 天按模型的路由调用与消耗。 */
internal class AccountSettingsContent(
    private val rows: List<QualaTiaModelUsage>,
    private val colors: CompanionColors,
    private val overview: QualaTiaAccountOverview,
    private val spent30d: Long,
    private val reqs30d: Int,
    private val tokens30d: Long,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier       = Modifier.fillMaxWidth().padding(AccountTokens.cardPadding),
            verticalArrangement = Arrangement.spacedBy(AccountTokens.gap),
        ) {
            // With no rows, the metric chips are hidden too, even if the 30-day totals are
            // non-zero.
            if (rows.isEmpty()) {
                Text(
                    l("近 30 天暂无模型路由调用记录", "No routing calls in the last 30 days"),
                    color    = colors.textSecondary,
                    fontSize = AccountTokens.caption,
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AccountTokens.gapSmall),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Equal weights split the row into three equal-width chips.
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

                // Only the six costliest models are charted and listed. Because the sort is
                // stable, models with equal costs keep their order from rows.
                val topUsage = rows.sortedByDescending { it.costMicro }.take(6)
                // topUsage is never empty here because this branch needs rows to be non-empty, so
                // maxOf cannot throw. The floor of 1 stops a division by zero when every cost is
                // 0; all bars then show at the minimum height.
                val maxCost = topUsage.maxOf { it.costMicro }.coerceAtLeast(1L)
                // The bars are plain boxes with no text, so this string gives screen readers each
                // model's name and cost. When modelNames has no entry, the raw modelId is used.
                val chartDescription = topUsage.joinToString("；") { usage ->
                    val name = overview.usage30d.modelNames[usage.modelId] ?: usage.modelId
                    "$name $" + QualaTiaAccountRepository.formatCredits(usage.costMicro)
                }
                Text(
                    l("近 30 天各模型消耗占比", "30-day spend by model"),
                    color    = colors.textSecondary,
                    fontSize = AccountTokens.caption,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .semantics { contentDescription = chartDescription },
                    horizontalArrangement = Arrangement.spacedBy(AccountTokens.gapSmall),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Each bar's height is its cost relative to the largest. It is clamped to at
                    // least 0.06 so that tiny spenders stay visible. For example, a max of 5000
                    // and a cost of 100 gives 0.02, which is raised to 0.06.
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
                // The list uses the same topUsage order as the bars, so the rows line up with the
                // chart left to right.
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
