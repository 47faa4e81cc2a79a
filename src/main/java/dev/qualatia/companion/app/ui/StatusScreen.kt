/*
 * The Board tab (看板, Route.Status): token and cost usage of the whole desktop or of one project
 * over 7 days, 30 days or all time, split into the tabs of UsageDashboardTab. The target menu,
 * the range tabs, the overview item and the reload are the StatusScreen* pieces beside this file;
 * the plan tab reads an agent's subscription windows, and a session row opens a preview of that
 * session's latest message.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.AgentPlanUsage
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.PlanUsageResponse
import dev.qualatia.companion.ProjectUsageStatistics
import dev.qualatia.companion.UsageDashboardTab
import dev.qualatia.companion.UsageDateRange
import dev.qualatia.companion.UsageSessionItem
import dev.qualatia.companion.UsageSourcedTokens
import dev.qualatia.companion.agentDisplayName
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Builds the board from state remembered in this composition: target key, range, tab, last
 * statistics, loading flag and error text. It loads through statusScreenReload, started by the
 * LaunchedEffect below or by pull to refresh. The list only reads statistics already in state, so
 * changing tabs never refetches usage. Only the sessions and plan tabs fetch their own extra data.
 */
@Composable
fun StatusScreen(state: UiState, model: CompanionModel) {
    val colors = QualatiaTheme.colors
    val scope = rememberCoroutineScope()
    // A missing catalog gives an empty list, so targetProject below stays null and the header
    // shows the global icon and label.
    val projects = state.catalog?.projects.orEmpty()
    // "global" or "project:<id>", the keys StatusScreenTargetMenuContent writes.
    val selectedTarget = remember { mutableStateOf("global") }
    val showTargetMenu = remember { mutableStateOf(false) }
    val dateRange = remember { mutableStateOf(UsageDateRange.SevenDays) }
    // Starts as an empty ProjectUsageStatistics, so every tab can render before the first load
    // finishes or while offline.
    val statistics = remember { mutableStateOf(ProjectUsageStatistics()) }
    val isLoading = remember { mutableStateOf(false) }
    // Empty means no error. The error item is added only when this text is not blank.
    val errorMessage = remember { mutableStateOf("") }
    // The tab is not a key of the load effect, so changing it only swaps which item is built from
    // the same statistics.
    var tab by remember { mutableStateOf(UsageDashboardTab.Overview) }

    // Reloads when the target or the range changes, and when the connection comes back.
    LaunchedEffect(selectedTarget.value, dateRange.value, state.connection) {
        // While offline nothing is fetched and the last statistics stay on screen. The connection
        // is a key, so coming back online restarts the effect and loads again. A change of target
        // or range during a load cancels that run and starts a new one.
        if (state.connection == ConnectionState.Online) {
            statusScreenReload(isLoading, selectedTarget, model, dateRange, statistics, errorMessage)
        }
    }
    val stats = statistics.value
    // Compares each project's "project:<id>" form with the selected key. The global key, or a
    // project no longer in the catalog, gives null, and the header falls back to the global icon
    // and label.
    val targetProject = projects.firstOrNull { "project:${it.id}" == selectedTarget.value }

    Column(Modifier.fillMaxSize().background(colors.bg)) {
        ScreenHeader(title = "看板")
        // Pull to refresh runs the same reload in the screen's own coroutine scope, not inside the
        // LaunchedEffect. A later key change does not cancel it, and it may run alongside a load
        // the effect started.
        CompanionRefresh(
            refreshing = isLoading.value,
            onRefresh = {
                scope.launch { statusScreenReload(isLoading, selectedTarget, model, dateRange, statistics, errorMessage) }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The bottom padding adds BOTTOM_DOCK_CLEARANCE plus 18dp so the last item can scroll
            // past it. Each item has a fixed key, so the list keeps item identity when the error
            // line comes and goes or the tab changes.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = BOTTOM_DOCK_CLEARANCE + 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                item(key = "target") {
                    Box {
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { showTargetMenu.value = true }
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(if (targetProject == null) Icons.Rounded.Public else Icons.Rounded.Folder, null, Modifier.size(15.dp), tint = colors.textPrimary)
                            Text(targetProject?.name ?: "全局", color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Icon(Icons.Rounded.KeyboardArrowDown, null, Modifier.size(15.dp), tint = colors.textSecondary)
                        }
                        // The menu sits in the same Box as the header row it opens from.
                        // StatusScreenTargetMenuContent is handed selectedTarget and
                        // showTargetMenu directly, so a new key there re-keys the load effect.
                        QualatiaDropdownMenu(showTargetMenu.value, { showTargetMenu.value = false }) {
                            StatusScreenTargetMenuContent(selectedTarget, projects, showTargetMenu)
                        }
                    }
                }
                item(key = "range") { StatusScreenRangeItem(colors, dateRange) }
                item(key = "tabs") { UsageTabRow(tab) { tab = it } }
                // A failed load does not clear the statistics, so this line shows above the
                // earlier, still-visible results.
                if (errorMessage.value.isNotBlank()) {
                    item(key = "error") { Text(errorMessage.value, color = colors.danger, fontSize = 13.sp) }
                }
                // Exactly one item follows for the chosen tab. Folder, agent and model rows are
                // all mapped into UsageLine, so they share one list card.
                when (tab) {
                    UsageDashboardTab.Overview -> item(key = "overview") { StatusScreenOverviewItem(stats) }
                    UsageDashboardTab.Folders -> item(key = "folders") {
                        UsageListCard(stats.byFolder.map { UsageLine(it.displayName, it.sessionCount, it.tokens, it.cost) })
                    }
                    UsageDashboardTab.Agents -> item(key = "agents") {
                        UsageListCard(stats.byAgent.map { UsageLine(it.displayName, it.sessionCount, it.tokens, it.cost) })
                    }
                    UsageDashboardTab.Models -> item(key = "models") {
                        UsageListCard(stats.byModel.map { UsageLine(it.model, it.sessionCount, it.tokens, it.cost) })
                    }
                    // The sessions and plan items keep their own remembered state. Switching to
                    // another tab removes the item, so that state is dropped and starts fresh on
                    // return.
                    UsageDashboardTab.Sessions -> item(key = "sessions") { UsageSessionsCard(stats.sessions, model) }
                    UsageDashboardTab.Plan -> item(key = "plan") { PlanUsageContent(model) }
                }
            }
        }
    }
}

/**
 * Loads the statistics of the target ("global" or "project:<id>") over the range into
 * [statistics]. A failure keeps the last statistics and puts its message into [errorMessage].
 */
internal suspend fun reloadStatistics(
    isLoading: MutableState<Boolean>,
    selectedTarget: MutableState<String>,
    model: CompanionModel,
    dateRange: MutableState<UsageDateRange>,
    statistics: MutableState<ProjectUsageStatistics>,
    errorMessage: MutableState<String>,
) {
    // The id is taken only when the key starts with "project:". For example, "project:42" gives
    // "42", while "global" or any other key gives null, which leads to a "global" fetch with an
    // empty id.
    val projectId = selectedTarget.value.removePrefix("project:").takeIf { selectedTarget.value.startsWith("project:") }
    // Set before the fetch and cleared in finally, so the flag returns to false on success,
    // failure and cancellation alike.
    isLoading.value = true
    try {
        // Error text is cleared only after a successful fetch has replaced the statistics.
        statistics.value = model.fetchUsageStatistics(if (projectId == null) "global" else "project", projectId.orEmpty(), dateRange.value)
        errorMessage.value = ""
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        // Any other failure keeps the previous statistics. A throwable without a message gets the
        // fixed fallback text.
        errorMessage.value = error.message ?: "读取用量失败"
    } finally {
        isLoading.value = false
    }
}

/** The overview tab: the totals as metric chips, then one line per day of the range. */
@Composable
internal fun UsageOverviewContent(stats: ProjectUsageStatistics) {
    val colors = QualatiaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stats.projectName, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AccountMetricChip("会话", stats.totalSessions.toString(), Modifier.weight(1f))
            AccountMetricChip("Tokens", formatTokens(stats.totalTokens), Modifier.weight(1f))
            AccountMetricChip("费用", formatUsageCost(stats.resolvedCost), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The rate is already a percentage and is printed with one decimal in the US locale:
            // 42.06 shows as 42.1%. A null rate shows a dash.
            AccountMetricChip("缓存命中", stats.cacheHitRatePercent?.let { String.format(Locale.US, "%.1f%%", it) } ?: "—", Modifier.weight(1f))
            AccountMetricChip("活跃天数", stats.activeDaysCount.toString(), Modifier.weight(1f))
            // The average goes to formatCompact directly. Token chips instead go through
            // formatTokens, which picks the preferred source's resolved total.
            AccountMetricChip("每会话", QualaTiaAccountRepository.formatCompact(stats.avgTokensPerSession), Modifier.weight(1f))
        }
        // Daily rows reuse the list card with the date as title, so an empty range shows the same
        // no-usage text.
        UsageListCard(stats.dailyUsage.map { UsageLine(it.date, it.sessions, it.tokens, it.cost) })
    }
}

/** One line of a usage list: what it counts, its sessions, its tokens and its cost. */
private data class UsageLine(val title: String, val sessions: Int, val tokens: UsageSourcedTokens, val cost: Double?)

/**
 * Every token figure on this screen is the preferred source's resolved total in compact form. Any
 * other source inside UsageSourcedTokens is not displayed.
 */
private fun formatTokens(tokens: UsageSourcedTokens): String =
    QualaTiaAccountRepository.formatCompact(tokens.preferred.resolvedTotal)

/**
 * Always US locale with two decimals, so 1.234 shows as $1.23 whatever the device language. A null
 * cost shows a dash.
 */
private fun formatUsageCost(cost: Double?): String = cost?.let { String.format(Locale.US, "$%.2f", it) } ?: "—"

/**
 * The shared card frame clips before drawing the background and border, so all three follow the
 * 16dp corners.
 */
@Composable
private fun UsageCard(content: @Composable () -> Unit) {
    val colors = QualatiaTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth().clip(shape).background(colors.card).border(0.6.dp, colors.stroke, shape)) { content() }
}

@Composable
private fun UsageListCard(lines: List<UsageLine>) {
    val colors = QualatiaTheme.colors
    UsageCard {
        // The empty text and the row loop are not exclusive branches, but an empty list draws no
        // rows, so only the text appears.
        if (lines.isEmpty()) {
            Text("这段时间没有用量", Modifier.padding(16.dp), color = colors.textSecondary, fontSize = 14.sp)
        }
        // A divider goes before every row but the first, inset 14dp to line up with the row text.
        lines.forEachIndexed { index, line ->
            if (index > 0) HorizontalDivider(Modifier.padding(start = 14.dp), color = colors.hairline, thickness = 0.5.dp)
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(line.title, color = colors.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${line.sessions} 个会话 · ${formatTokens(line.tokens)} tokens", color = colors.textSecondary, fontSize = 12.sp)
                }
                Text(formatUsageCost(line.cost), color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** The tab switch, one segment per UsageDashboardTab entry. */
@Composable
private fun UsageTabRow(selected: UsageDashboardTab, onSelect: (UsageDashboardTab) -> Unit) {
    val colors = QualatiaTheme.colors
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(colors.segmentedTrack).padding(2.5.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // One equally weighted segment per enum entry, in declaration order. A new entry adds a
        // segment here and also needs its own branch in StatusScreen's tab `when`.
        UsageDashboardTab.entries.forEach { entry ->
            val isSelected = entry == selected
            Text(
                entry.label,
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isSelected) colors.segmentedThumb else Color.Transparent)
                    .clickable { onSelect(entry) }
                    .padding(vertical = 6.dp),
                color = if (isSelected) colors.textPrimary else colors.textSecondary,
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/**
 * The sessions tab. Tapping a session opens its monitor preview: the latest message text of its
 * timeline, fetched when the row opens, with a button to open the conversation.
 */
@Composable
private fun UsageSessionsCard(sessions: List<UsageSessionItem>, model: CompanionModel) {
    val colors = QualatiaTheme.colors
    // At most one preview is open. Tapping the open row again sets this back to null and closes
    // it.
    var openId by remember { mutableStateOf<String?>(null) }
    // Null while the preview loads; "" when the session has no message text.
    var preview by remember { mutableStateOf<String?>(null) }
    // Keyed on openId: each change first clears the preview and cancels any fetch still running
    // for the previous row. A late reply therefore cannot fill another session's preview. Closing
    // a row ends right after the clear.
    LaunchedEffect(openId) {
        preview = null
        val id = openId ?: return@LaunchedEffect
        // A null reply becomes "", which means no message. A failure's message is stored in
        // preview as text and shown in place of the message. A blank or missing failure message
        // uses the fixed fallback.
        preview = try {
            model.fetchMonitorPreview(id).orEmpty()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            error.message?.takeIf { it.isNotBlank() } ?: "读取最新消息失败"
        }
    }
    UsageCard {
        if (sessions.isEmpty()) {
            Text("这段时间没有会话", Modifier.padding(16.dp), color = colors.textSecondary, fontSize = 14.sp)
        }
        sessions.forEachIndexed { index, session ->
            if (index > 0) HorizontalDivider(Modifier.padding(start = 14.dp), color = colors.hairline, thickness = 0.5.dp)
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { openId = if (openId == session.sessionId) null else session.sessionId }
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(session.displayTitle, Modifier.weight(1f), color = colors.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(formatUsageCost(session.cost), color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(
                    listOfNotNull(
                        session.agentId?.let { agentDisplayName(it) },
                        session.model,
                        "${formatTokens(session.tokens)} tokens",
                        session.turns?.let { "$it 轮" },
                    ).joinToString(" · "),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The preview text is drawn only under the row whose id equals openId, the row the
                // effect last fetched for.
                if (openId == session.sessionId) {
                    val text = preview
                    Text(
                        when {
                            // Null means still loading and blank means no message, matching how
                            // the effect fills preview.
                            text == null -> "正在读取最新消息…"
                            text.isBlank() -> "还没有消息"
                            else -> text
                        },
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                        maxLines = 6,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only the session id is passed to the model. The open preview stays as it is.
                    TextButton({ model.openConversation(session.sessionId) }) { Text("打开会话") }
                }
            }
        }
    }
}

/**
 * The plan tab: the agent chips of UsagePlanAgentRow, then the picked agent's plan windows and
 * credits as the desktop reads them, or why they cannot be read.
 */
@Composable
private fun PlanUsageContent(model: CompanionModel) {
    val colors = QualatiaTheme.colors
    // The first descriptor is the default agent. The choice lives only while this tab item stays
    // composed.
    var selected by remember { mutableStateOf(planAgentDescriptors.first()) }
    var response by remember { mutableStateOf<PlanUsageResponse?>(null) }
    // Keyed on the agent id: switching agents clears the last response, so the loading text shows,
    // and cancels a fetch still running for the previous agent.
    LaunchedEffect(selected.id) {
        response = null
        // Failures become PlanUsageResponse.Error, so they render through the same `when` as the
        // desktop's own answers. A missing message gets the fixed fallback.
        response = try {
            model.fetchAgentPlanUsage(selected.id)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            PlanUsageResponse.Error(error.message ?: "读取失败")
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        UsagePlanAgentRow(selected, colors) { selected = it }
        Text("${selected.title}：${selected.sourceNote}", color = colors.textTertiary, fontSize = 12.sp)
        // Null is the loading state. The other three cases come from the fetch or from the catch
        // above.
        when (val current = response) {
            null -> LoadingState("正在读取套餐额度…")
            is PlanUsageResponse.Ok -> PlanUsageCard(current.usage)
            is PlanUsageResponse.Unavailable -> Text(current.unavailableDescription, color = colors.textSecondary, fontSize = 14.sp)
            is PlanUsageResponse.Error -> Text(current.message, color = colors.danger, fontSize = 14.sp)
        }
    }
}

@Composable
private fun PlanUsageCard(usage: AgentPlanUsage) {
    val colors = QualatiaTheme.colors
    UsageCard {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The plan line appears only when a plan type is known.
            usage.planType?.let { Text("套餐：$it", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            if (usage.windows.isEmpty()) {
                Text("没有额度窗口", color = colors.textSecondary, fontSize = 14.sp)
            }
            usage.windows.forEach { window ->
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(window.localizedTitle, Modifier.weight(1f), color = colors.textPrimary, fontSize = 14.sp)
                        // The label and the bar both use the clamped percent. A null percent shows
                        // a dash and an empty bar.
                        Text(window.clampedUsedPercent?.let { "已用 $it%" } ?: "—", color = colors.textSecondary, fontSize = 12.5.sp)
                    }
                    // The lambda divides the percent by 100, so 73 fills 0.73 of the track.
                    LinearProgressIndicator(
                        progress = { (window.clampedUsedPercent ?: 0) / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.accent,
                        trackColor = colors.segmentedTrack,
                    )
                    // A reset line appears only when resetLabel returns text.
                    window.resetLabel()?.let { Text(it, color = colors.textTertiary, fontSize = 11.5.sp) }
                }
            }
            // Unlimited credits hide the balance. Otherwise a null balance prints as a dash.
            usage.credits?.let { credits ->
                Text(
                    if (credits.unlimited) "额度：不限量" else "余额：${credits.balance ?: "—"}",
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
