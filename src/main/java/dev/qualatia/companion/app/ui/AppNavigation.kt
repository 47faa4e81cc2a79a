/*
 * Draws the app's floating navigation pieces and maps between screen routes and the four dock
 * destinations. `Route.destination` collapses every route onto one of Conversations, Status,
 * Collaboration or Settings, and `CompanionModel.navigate` turns a destination back into that
 * destination's root route through `go`. `FloatingWorkspaceCapsuleDock` keeps no state of its own:
 * the caller passes the selected destination and a badge count, and the dock reports taps through
 * `onSelect` and `onNewThread`. `FloatingCircleBackButton` and `WorkspaceDualToolsCapsule` are
 * separate floating controls that share the dock's card, stroke and soft-shadow look. Each
 * composable reads `QualatiaTheme.colors` itself, and `isDark` switches shadow strengths and
 * alphas.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.Route
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono

// 页面列表底部追加的留白高度，保证最后一行能滚出底部浮岛 dock 上缘而不被盖住。
val BOTTOM_DOCK_CLEARANCE = 78.dp

/**
 * Several routes map to Conversations, so that tab stays highlighted while a new thread, the
 * folders list, a timeline or manual pairing is open. The `when` is an expression with no else
 * branch, so a new `Route` case without a branch here will not compile.
 */
val Route.destination: AppDestination
    get() = when (this) {
        Route.Conversations, Route.NewThread, Route.Folders, is Route.Timeline, Route.ManualPair -> AppDestination.Conversations
        Route.Status -> AppDestination.Status
        Route.Collaboration -> AppDestination.Collaboration
        is Route.Settings -> AppDestination.Settings
    }

/**
 * This is the inverse of `destination` for the four roots: `navigate(X)` followed by reading
 * `destination` gives X back in every case. Settings always gets a fresh `Route.Settings()` built
 * with its default arguments.
 */
fun CompanionModel.navigate(to: AppDestination) {
    when (to) {
        AppDestination.Conversations -> go(Route.Conversations)
        AppDestination.Status -> go(Route.Status)
        AppDestination.Collaboration -> go(Route.Collaboration)
        AppDestination.Settings -> go(Route.Settings())
    }
}

/**
 * 底部悬浮 workspace tab：Conversations / Status / Collaboration / Settings。
 * 当前选中 Conversations 时，Status 与 Collaboration 之间插入新建会话按钮。
 */
@Composable
fun FloatingWorkspaceCapsuleDock(
    selected: AppDestination,
    badgeCount: Int,
    onSelect: (AppDestination) -> Unit,
    onNewThread: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The dark theme uses a deeper shadow and stronger shadow alphas, so the dock still separates
    // from a dark background.
    val colors = QualatiaTheme.colors
    val haptic = LocalHapticFeedback.current
    val shape = RoundedCornerShape(50)
    val dockShadowElevation = if (colors.isDark) 14.dp else 10.dp

    // The outer Box insets the dock by 20dp on each side and 8dp above the bottom edge;
    // `BOTTOM_DOCK_CLEARANCE` above must stay larger than this 8dp inset plus the 58dp dock
    // height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Shadow comes before clip so the shadow is drawn outside the rounded shape rather than
        // cut off by it. The 0.96 alpha lets scrolled content show faintly through the dock. The
        // 58dp height minus 5dp vertical padding on each side leaves 48dp for the tab items.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .shadow(
                    elevation = dockShadowElevation,
                    shape = shape,
                    spotColor = Color.Black.copy(
                        alpha = if (colors.isDark) 0.36f else 0.12f,
                    ),
                    ambientColor = Color.Black.copy(
                        alpha = if (colors.isDark) 0.30f else 0.08f,
                    ),
                )
                .clip(shape)
                .background(colors.card.copy(alpha = 0.96f))
                .border(0.75.dp, colors.stroke, shape)
                .padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the Collaboration tab receives the caller's `badgeCount`; this tab and the
            // others always pass 0, so they never show a badge.
            DockTabItem(
                destination = AppDestination.Conversations,
                selected = selected == AppDestination.Conversations,
                badgeCount = 0,
                onClick = {
                    if (selected != AppDestination.Conversations) {
                        // Haptics fire only when switching to a different tab. Re-tapping the
                        // selected tab still calls `onSelect`, but without a vibration.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    onSelect(AppDestination.Conversations)
                },
                modifier = Modifier.weight(1f),
            )
            DockTabItem(
                destination = AppDestination.Status,
                selected = selected == AppDestination.Status,
                badgeCount = 0,
                onClick = {
                    if (selected != AppDestination.Status) {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    onSelect(AppDestination.Status)
                },
                modifier = Modifier.weight(1f),
            )

            // Center new-thread button, shown only while Conversations is
            // selected; it expands in and shrinks out horizontally.
            val fabEnter = expandHorizontally(
                expandFrom = Alignment.CenterHorizontally,
                animationSpec = spring(dampingRatio = 0.82f, stiffness = Spring.StiffnessMediumLow),
            ) + scaleIn(
                animationSpec = spring(dampingRatio = 0.8f, stiffness = Spring.StiffnessMediumLow),
            ) + fadeIn()
            // The exit spring uses `StiffnessMedium` while the enter springs use
            // `StiffnessMediumLow`, so the button collapses faster than it expands.
            val fabExit = shrinkHorizontally(
                shrinkTowards = Alignment.CenterHorizontally,
                animationSpec = spring(dampingRatio = 0.86f, stiffness = Spring.StiffnessMedium),
            ) + scaleOut() + fadeOut()

            // Inside the Row, the unweighted button is measured before the weighted tabs. While it
            // is visible it takes 50dp (42dp plus 4dp padding on each side) plus spacing, and the
            // four tabs split what remains. When it is hidden its width shrinks to zero and the
            // tabs share the full width.
            AnimatedVisibility(
                visible = selected == AppDestination.Conversations,
                enter = fabEnter,
                exit = fabExit,
            ) {
                Box(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(colors.textPrimary)
                        .clickable {
                            // Unlike the tabs, this button always vibrates, because every tap is
                            // an action rather than a possible no-op reselect.
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onNewThread()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is tinted with the background color on a `textPrimary` circle,
                    // which inverts the usual colors so the button stands out from the tabs.
                    Icon(
                        imageVector = Icons.Rounded.Add,
                        contentDescription = "新建会话",
                        tint = colors.bg,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }

            // This is the only tab that shows the caller's badge count.
            DockTabItem(
                destination = AppDestination.Collaboration,
                selected = selected == AppDestination.Collaboration,
                badgeCount = badgeCount,
                onClick = {
                    if (selected != AppDestination.Collaboration) {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    onSelect(AppDestination.Collaboration)
                },
                modifier = Modifier.weight(1f),
            )
            DockTabItem(
                destination = AppDestination.Settings,
                selected = selected == AppDestination.Settings,
                badgeCount = 0,
                onClick = {
                    if (selected != AppDestination.Settings) {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    onSelect(AppDestination.Settings)
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Renders one tab as a full-height pill with an icon, an optional count badge and a one-line
 * label. `selectable` with `Role.Tab` reports the selected state to accessibility services. Clip
 * comes before background and `selectable`, so both the tinted fill and the press ripple stay
 * inside the rounded shape.
 */
@Composable
private fun DockTabItem(
    destination: AppDestination,
    selected: Boolean,
    badgeCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = QualatiaTheme.colors
    val shape = RoundedCornerShape(50)
    // Only the selected tab gets a faint `textPrimary` wash, with a higher alpha in the dark
    // theme. Unselected tabs are transparent and use the secondary text color.
    val containerColor = if (selected) {
        colors.textPrimary.copy(alpha = if (colors.isDark) 0.14f else 0.09f)
    } else {
        Color.Transparent
    }
    val contentColor = if (selected) colors.textPrimary else colors.textSecondary
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(shape)
            .background(containerColor)
            .selectable(
                selected = selected,
                role = Role.Tab,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Box wraps the icon tightly, so the badge aligned to `TopEnd` sits at the icon's own
        // corner. The offset then pushes it 7dp right and 3dp up so it overhangs that corner.
        Box(contentAlignment = Alignment.TopStart) {
            Icon(
                imageVector = if (selected) destination.selectedIcon else destination.icon,
                contentDescription = destination.localizedTitle(),
                tint = contentColor,
                modifier = Modifier.size(20.dp),
            )
            // Zero or negative counts hide the badge. For example, 5 shows "5" with 4dp side
            // padding, 42 shows "42" with 3.5dp to keep the pill compact, and 150 shows "99+".
            if (badgeCount > 0) {
                // Count badge at the icon's top-right corner, capped at "99+".
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 7.dp, y = (-3).dp)
                        .clip(CircleShape)
                        .background(colors.danger)
                        .padding(
                            horizontal = if (badgeCount > 9) 3.5.dp else 4.dp,
                            vertical = 0.5.dp,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The `tnum` feature asks for tabular digits, so changing counts keep a steady
                    // width.
                    Text(
                        text = if (badgeCount > 99) "99+" else badgeCount.toString(),
                        style = androidx.compose.ui.text.TextStyle(
                            color = Color.White,
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFeatureSettings = "tnum",
                        ),
                    )
                }
            }
        }
        // The label is limited to one line so long localized titles cannot grow a tab taller than
        // the fixed 48dp row.
        Text(
            text = destination.localizedTitle(),
            color = contentColor,
            fontSize = 10.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * 圆形浮空返回按钮：40dp，卡片底色 + 0.6dp 描边 + 软阴影，左箭头图标。
 */
@Composable
fun FloatingCircleBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shadow strength follows the theme, while the ambient and spot alphas stay fixed.
    val colors = QualatiaTheme.colors
    Box(
        modifier = modifier
            .size(40.dp)
            .shadow(
                if (colors.isDark) 4.dp else 2.dp,
                CircleShape,
                ambientColor = Color.Black.copy(alpha = 0.06f),
                spotColor = Color.Black.copy(alpha = 0.08f),
            )
            .clip(CircleShape)
            .background(colors.card)
            .border(0.6.dp, colors.stroke, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The auto-mirrored arrow flips to point right in right-to-left layouts, so "back" keeps
        // its direction.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
            contentDescription = "返回",
            tint = colors.textPrimary,
            modifier = Modifier.size(22.dp),
        )
    }
}

/**
 * 顶部双工具胶囊:左 Code icon 打开 Diff(内部显示 +X -Y 或变更数),
 * 中间 0.6dp divider,右 Folder icon 浏览工作区文件。
 * 外框 40dp 高,每半边各自 clickable,enabled 为 false 时图标转为三级文字色。
 */
@Composable
fun WorkspaceDualToolsCapsule(
    changeCount: Int = 0,
    additions: Long = 0L,
    deletions: Long = 0L,
    enabled: Boolean = true,
    onOpenDiff: () -> Unit,
    onOpenFiles: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both halves sit inside a single clipped 40dp capsule, so each half's ripple is bounded by
    // the shared rounded outline.
    val colors = QualatiaTheme.colors
    val capsuleShape = RoundedCornerShape(50)
    val capsuleShadow = if (colors.isDark) 4.dp else 2.dp
    Row(
        modifier = modifier
            .height(40.dp)
            .shadow(capsuleShadow, capsuleShape,
                ambientColor = Color.Black.copy(alpha = 0.06f),
                spotColor = Color.Black.copy(alpha = 0.08f))
            .clip(capsuleShape)
            .background(colors.card)
            .border(0.6.dp, colors.stroke, capsuleShape),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Diff (`</>` + +X -Y / 变更数) ──
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .clickable(enabled = enabled, onClick = onOpenDiff)
                .padding(horizontal = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The disabled state only changes the tint to `textTertiary`. The `clickable(enabled =
            // enabled)` on each half is what actually ignores taps.
            Icon(
                imageVector = Icons.Rounded.Code,
                contentDescription = "查看代码变更",
                tint = if (enabled) colors.textPrimary else colors.textTertiary,
                modifier = Modifier.size(17.dp),
            )
            // Line counts take precedence over `changeCount`. For example, additions 12 with
            // deletions 0 shows only "+12"; 3 and 5 shows "+3 -5"; both zero with a `changeCount`
            // of 4 shows "4"; all zero leaves the icon alone.
            if (additions > 0L || deletions > 0L) {
                if (additions > 0L) {
                    Text(
                        text = "+$additions",
                        style = TextStyle(
                            color = colors.pass,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = plexMono,
                            fontFeatureSettings = "tnum",
                        ),
                    )
                }
                if (deletions > 0L) {
                    Text(
                        text = "-$deletions",
                        style = TextStyle(
                            color = colors.danger,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = plexMono,
                            fontFeatureSettings = "tnum",
                        ),
                    )
                }
            } else if (changeCount > 0) {
                // The plain change count uses the accent color, keeping it distinct from the green
                // additions and danger-colored deletions.
                Text(
                    text = changeCount.toString(),
                    style = TextStyle(
                        color = colors.accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = plexMono,
                        fontFeatureSettings = "tnum",
                    ),
                )
            }
        }
        // 胶囊内部分隔线(低高 hairline,视觉切两个 tile)
        Box(
            modifier = Modifier
                .width(0.6.dp)
                .height(18.dp)
                .background(colors.stroke),
        )
        // ── Files ──
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .clickable(enabled = enabled, onClick = onOpenFiles)
                .padding(horizontal = 11.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The Files half shares the same `enabled` flag as the Diff half, so the two halves
            // are always enabled or disabled together.
            Icon(
                imageVector = Icons.Outlined.Folder,
                contentDescription = "浏览工作区文件",
                tint = if (enabled) colors.textPrimary else colors.textTertiary,
                modifier = Modifier.size(17.dp),
            )
        }
    }
}
