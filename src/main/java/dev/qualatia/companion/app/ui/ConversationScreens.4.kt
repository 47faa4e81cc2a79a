package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.KanbanSessionStatus
import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

private val StatusOrange = Color(0xFFFF9500)
private val StatusPurple = Color(0xFFAF52DE)

@Composable
private fun SessionRowItem(
    summary: KanbanSessionSummary,
    state: UiState,
    showStatusBadge: Boolean,
    projectName: String?,
    onLongPress: () -> Unit,
    onLongPressPosition: (Offset) -> Unit
) {
    val colors = QualatiaTheme.colors
    // A blank agent key falls back to "claude_code", for both the catalog lookup and the avatar.
    val agentKey = summary.effectiveAgentKey.ifBlank { "claude_code" }
    val agent = catalogAgent(state, agentKey)
    val rawPath = summary.workspaceDisplayLabel
    // The project name shows only when no project is selected, i.e. in the all-projects view.
    val showProjectName = !projectName.isNullOrBlank() && state.selectedProjectId == null

    // 工作区路径行 = 第 2 行显示的内容。
    //   - 全项目视图：清掉开头的「项目名 + · 或 /」，留下纯路径
    //   - 单项目视图：保留完整路径
    val displayPath = remember(projectName, rawPath, showProjectName) {
        // These prefixes are built even when projectName is null, but they are only read when it
        // is non-blank.
        val withSpaces = "$projectName · "
        val withSlash = "$projectName/"
        var path = rawPath
        // The prefix is stripped only in the all-projects view. In a single-project view the raw
        // label is kept untrimmed.
        if (showProjectName && !projectName.isNullOrBlank()) {
            path = path.trim()
            path = when {
                // A path that is just the project name becomes empty, which hides the whole path
                // row and its icon below, so the name is not shown twice.
                path.equals(projectName, ignoreCase = true) -> ""
                // The " · " prefix is tried before "/", and both match ignoring case. For project
                // "app", "App · src/main" gives "src/main" and "app/src" gives "src".
                path.startsWith(withSpaces, ignoreCase = true) -> path.substring(withSpaces.length).trim()
                path.startsWith(withSlash, ignoreCase = true) -> path.substring(withSlash.length).trim()
                else -> path
            }
        }
        path
    }

    // Recomputed only when updatedAt changes, not as time passes.
    val relTime = remember(summary.updatedAt) { relativeTime(summary.updatedAt) }

    // isRunning wins over status, so a running session always gets the orange dot. A null color
    // means no dot is drawn.
    val statusDotColor: Color? = when {
        summary.isRunning -> StatusOrange
        summary.status == KanbanSessionStatus.InProgress -> StatusOrange
        summary.status == KanbanSessionStatus.InReview -> StatusPurple
        else -> null
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(longPressModifier(onLongPress, onLongPressPosition))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(9.dp))
                    .background(colors.textPrimary.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center
            ) {
                AgentAvatar(agentKey, 20.dp, agent?.iconSvg, agent?.displayName.orEmpty())
            }
            if (statusDotColor != null) {
                // The 9dp circle is filled with the card color, then padded 1.5dp and filled
                // again, leaving a 6dp colored dot inside a card-colored ring. The 2dp offset
                // pushes it past the avatar's corner.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = 2.dp, y = 2.dp)
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(colors.card)
                        .padding(1.5f.dp)
                        .clip(CircleShape)
                        .background(statusDotColor)
                )
            }
        }
        // weight(1f) gives this column the leftover width, so the time and badge keep their size
        // and long text ellipsizes instead.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.5f.dp)
        ) {
            // 第一行：[置顶小图标] + 标题。
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                if (summary.isPinned) {
                    Icon(
                        Icons.Rounded.PushPin,
                        contentDescription = "已置顶",
                        modifier = Modifier.size(11.dp),
                        tint = StatusOrange
                    )
                }
                Text(
                    text = summary.resolvedTitle,
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
            // 第二行：[项目名 ·] + 工作区路径 + 模型名。
            // 路径前用 AccountTree 图标标明「这是工作区路径」（区别于单独的项目名）。
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                if (showProjectName) {
                    // showProjectName already guarantees projectName is non-blank here.
                    Text(
                        text = projectName ?: "",
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
                // 工作区路径行。
                //   - 单项目视图：只显示路径
                //   - 全项目视图：项目名已展示，路径折叠去前缀
                //   - displayPath 为空时整段隐藏
                if (displayPath.isNotEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Icon(
                            Icons.Rounded.AccountTree,
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = colors.textSecondary
                        )
                        Text(
                            text = displayPath,
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                    }
                }
                // 模型名（带前缀分隔点）—— 与工作区路径同一行末尾附带
                val modelName = summary.model?.trim().orEmpty()
                // A null or whitespace-only model adds nothing, not even the leading dot.
                if (modelName.isNotEmpty()) {
                    Text(
                        text = "· $modelName",
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
            }
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // An empty relative time hides the text, so the badge moves up.
            if (relTime.isNotEmpty()) {
                // "tnum" uses tabular digits so the width stays steady as the number changes.
                Text(
                    text = relTime,
                    style = TextStyle(
                        color = colors.textTertiary,
                        fontSize = 11.sp,
                        fontFeatureSettings = "tnum"
                    )
                )
            }
            if (showStatusBadge) {
                // Sessions in manuallyCompletedSessionIds are passed along so the badge can
                // reflect them.
                val (badgeLabel, badgeColor) = sessionStatusBadge(summary, state.manuallyCompletedSessionIds)
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(badgeColor.copy(alpha = 0.13f))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = badgeLabel,
                        color = badgeColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
