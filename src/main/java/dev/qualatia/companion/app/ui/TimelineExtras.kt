/*
 * Small Compose pieces for a timeline. The first is a divider that keeps a text label centred
 * between two thin lines. The second is a rate-limit banner that builds a status line from the
 * banner's reset time or retry delay. Its two action buttons are optional and only pass clicks to
 * the caller's callbacks. The third is a hint line that picks one of three messages from two
 * flags. None of them hold state; each reads its colours from QualatiaTheme.colors when it
 * composes.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.qualatia.companion.RateLimitBanner
import dev.qualatia.companion.agentDisplayName
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 带标签的分隔线。 */
@Composable
fun HandoffDivider(label: String) {
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each side line is a 0.5 dp hairline at 40% alpha. Both lines have weight 1, so they
        // split the space the label leaves over equally.
        Box(Modifier.weight(1f).height(0.5.dp).background(colors.textTertiary.copy(alpha = 0.4f)))
        // The label takes at most 4/6 of the row but with fill = false shrinks to its own width,
        // and the two lines take equal weight with the group centred in the row, so the label stays centred.
        Text(
            text = label,
            modifier = Modifier.weight(4f, fill = false),
            color = colors.textTertiary,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
        Box(Modifier.weight(1f).height(0.5.dp).background(colors.textTertiary.copy(alpha = 0.4f)))
    }
}

/**
 * 限流 banner 里的恢复引导：重置时间人话化 + 主/次两档操作。
 */
@Composable
fun RateLimitRecoveryBanner(
    banner: RateLimitBanner,
    agentId: String,
    showActions: Boolean,
    onAutoResume: () -> Unit,
    onCancelWait: () -> Unit,
) {
    val colors = QualatiaTheme.colors
    val hold = colors.hold
    // A blank engine (empty or only whitespace) falls back to agentId before the display-name
    // lookup, so engine "" with agentId "x" shows agentDisplayName("x").
    val agentName = agentDisplayName(banner.engine.ifBlank { agentId })
    // A reset time takes priority over retryAfterSeconds. The unknown-time message shows only when
    // both are null.
    val statusText = when {
        banner.resetAtMs != null -> {
            // The formatter is created on each composition and uses the device locale and default
            // time zone. It shows month-day and hour:minute with no year, so resetAtMs 0 in UTC
            // reads "01-01 00:00".
            val date = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
            "预计 ${date.format(Date(banner.resetAtMs!!))} 后额度恢复"
        }
        banner.retryAfterSeconds != null -> "约 ${banner.retryAfterSeconds} 秒后可重试"
        else -> "恢复时间未知"
    }
    // Modifier order matters here. The first padding is a margin outside the rounded tint, and
    // clip, background and border all use the same 12 dp shape. The last padding insets the
    // content inside the border, and swapping the two paddings would move the tint out to the
    // margin.
    Column(
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(hold.copy(alpha = 0.12f))
            .border(0.5.dp, hold.copy(alpha = 0.32f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null content description, so accessibility services skip it; the
            // title text carries the meaning.
            Icon(Icons.Rounded.WarningAmber, null, modifier = Modifier.size(16.dp), tint = hold)
            Text(text = "$agentName 已触发限流", color = colors.textPrimary, fontSize = 14.sp)
        }
        Text(text = statusText, color = colors.textSecondary, fontSize = 13.sp)
        // When showActions is false, only the title and status lines render and neither callback
        // can fire.
        if (showActions) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onAutoResume) {
                    Text(text = "恢复后自动继续", color = colors.accent)
                }
                TextButton(onClick = onCancelWait) {
                    Text(text = "取消等待", color = colors.textSecondary)
                }
            }
        }
    }
}

/**
 * 转向提示：跟随当前 Agent 是否支持回合纠偏。
 */
@Composable
fun SteeringHint(supportsSteering: Boolean, checked: Boolean) {
    val colors = QualatiaTheme.colors
    // checked is tested first, so supportsSteering is ignored until it is true. For example,
    // checked=false with supportsSteering=true still shows the "checking" message.
    val text = when {
        !checked -> "正在确认 Agent 是否支持回合纠偏…"
        supportsSteering -> "该 Agent 支持回合纠偏：发送的消息会直接引导当前回合"
        else -> "该 Agent 不支持回合纠偏：消息将排队，待当前回合结束后发送"
    }
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
        color = colors.textTertiary,
        fontSize = 11.sp,
    )
}
