/*
 * Renders a collapsible card for a block of reasoning text: a clickable header row toggles a
 * locally remembered expanded flag, and an animated body below it holds the full text. The header
 * derives two cached strings from the parameters, a duration label from durationMs and a one-line
 * preview from text. While loading is true, the header shows a spinner and a shimmering label in
 * place of the icon and the duration label. The one expanded flag drives three things together:
 * the chevron's rotation, whether the preview or a spacer fills the middle of the header, and
 * whether the body is visible.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/**
 * 深度思考卡。上方固定一条 header，点开后下面才展开 body。
 * - header 一直显示：图标 + label + (收起时)最后一行预览 + chevron。
 * - body 区域：左侧细竖线 + 思考全文，点 header 才展开。
 * - 思考结束后显示 "已思考 N 秒"（不足 1 秒只显示 "已思考"）。
 */
@Composable
fun ThinkingView(
    text: String,
    durationMs: Int?,
    loading: Boolean,
    modifier: Modifier = Modifier,
) {
    val c = QualatiaTheme.colors
    // Plain remember, not keyed on text, so the card keeps its open or closed state while the text
    // grows, but starts collapsed again whenever it re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    // Animates between 0 and 90 degrees, so the right-pointing chevron turns to point down when
    // expanded; a damping ratio below 1 lets the spring overshoot slightly.
    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 400f),
        label = "thinkingChevron",
    )
    val headerLabel: String = remember(durationMs) {
        // Integer division truncates, so 2500 ms gives 2 seconds and 1999 ms gives 1; null or any
        // value under 1000 gets the bare label.
        if (durationMs != null && durationMs >= 1000) "已思考 ${maxOf(1, durationMs / 1000)} 秒" else "已思考"
    }
    // Keyed on text, so the split runs again only when the text changes, not on each toggle or
    // animation frame.
    val lastLine: String = remember(text) {
        // Blank and whitespace-only lines are skipped, so "step one\n  step two  \n\n" yields
        // "step two"; empty or all-blank text yields an empty string, which hides the preview
        // below.
        text.split('\n').asSequence().map { it.trim() }.filter { it.isNotEmpty() }.lastOrNull().orEmpty()
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // 固定 header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .background(c.card)
                .border(0.5.dp, c.textPrimary.copy(alpha = 0.06f), RoundedCornerShape(9.dp))
                .clickable { expanded = !expanded }
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 16 dp slot keeps the label from shifting sideways when the 11 dp spinner
            // is swapped for the 12 dp icon.
            Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(11.dp),
                        color = c.textSecondary,
                        strokeWidth = 1.5.dp,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Rounded.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = c.textSecondary,
                    )
                }
            }
            // While loading, the fixed in-progress label is shown and durationMs is not read, so
            // the elapsed-time label appears only after loading turns false.
            if (loading) {
                ShimmerText(
                    text = "思考中",
                    fontSize = 12.5.sp,
                    weight = FontWeight.Medium,
                )
            } else {
                Text(
                    text = headerLabel,
                    color = c.textSecondary,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // 收起时显示最后一行预览
            if (!expanded && lastLine.isNotEmpty()) {
                // The separator and the preview show whenever the card is collapsed and a
                // non-blank line exists, including during loading.
                Text(
                    text = "·",
                    color = c.textSecondary.copy(alpha = 0.5f),
                    fontSize = 12.sp,
                )
                // The weight gives the preview all the leftover width, so a long preview ellipsizes
                // instead of pushing the chevron out of the row, and the chevron stays at the end.
                Text(
                    text = lastLine,
                    modifier = Modifier.weight(1f),
                    color = c.textSecondary.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Without a preview, takes whatever width is left, so the chevron sits at the trailing edge.
            if (expanded || lastLine.isEmpty()) Spacer(Modifier.weight(1f))
            // Reads the animated angle on each frame, so the turn follows the spring rather than
            // jumping when expanded flips.
            Icon(
                imageVector = Icons.Rounded.ChevronRight,
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .rotate(chevronRotation),
                tint = c.textSecondary.copy(alpha = 0.7f),
            )
        }

        // 展开后的 body：左侧细竖线 + 思考全文
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(
                animationSpec = spring(dampingRatio = 0.85f),
            ) + fadeIn(),
            exit = shrinkVertically(
                animationSpec = spring(dampingRatio = 0.85f),
            ) + fadeOut(),
        ) {
            // Intrinsic minimum height gives the row a definite height taken from its tallest
            // child, the text, which lets the 2 dp bar's fillMaxHeight stretch to the full height
            // of the text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .padding(start = 6.dp, top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 左侧细竖线
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .background(c.textPrimary.copy(alpha = 0.16f)),
                )
                // Wrapping only the body text lets the reader select and copy it, while the header
                // stays a plain click target for toggling.
                SelectionContainer {
                    Text(
                        text = text,
                        modifier = Modifier.fillMaxWidth(),
                        color = c.textSecondary,
                        fontSize = 12.5.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
    }
}
