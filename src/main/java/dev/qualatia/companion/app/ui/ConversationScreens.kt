/*
 * Builds the session list screen: a top bar with a project filter, a title and a connection pill,
 * then an optional inbox banner and a lazy list of sessions. ConversationList merges board
 * sessions, fetched through reloadKanban into a MutableState it shares with that function, with
 * the conversations already in UiState. It then drops locally removed or archived ones, filters by
 * project and search text, and groups the rest by status or by workspace. Rows are drawn through
 * SessionSectionBlock, SessionCardGroup and SessionRowItem. Menu actions change the local list or
 * removedIds first and then call the model, so the list changes before the host answers.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.CatalogWorkspace
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.KanbanSessionStatus
import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.Route
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.isRecentlyActiveReadSession
import dev.qualatia.companion.parseHostTimestampEpochMillis
import dev.qualatia.companion.updatedEpochMs
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Status tints: orange marks running or in-progress sessions in the section header, the avatar
 * dot, the pin icon and the badge.
 */
internal val StatusOrange = Color(0xFFFF9500)

/**
 * Purple marks sessions waiting for review, in the section header, the avatar dot and the badge.
 */
internal val StatusPurple = Color(0xFFAF52DE)

/**
 * Teal marks the recently active read group and its badge.
 */
internal val StatusTeal = Color(0xFF30B0C7)

/**
 * Blue marks the to-do group and its badge.
 */
internal val StatusBlue = Color(0xFF007AFF)

/**
 * Green marks the completed shelf and its badge.
 */
internal val StatusGreen = Color(0xFF34C759)

/**
 * 会话列表。顶栏左项目筛选、中标题、右连接状态，下面直接是会话列表。
 * notices are drawn under the top bar; onScanQr, when given, puts a scan button beside the
 * connection pill.
 */
@Composable
fun ConversationList(
    state: UiState,
    model: CompanionModel,
    notices: @Composable () -> Unit = {},
    onScanQr: (() -> Unit)? = null,
) {
    // Every piece of screen state below is held with remember, so it resets when ConversationList
    // leaves composition.
    val colors = QualatiaTheme.colors
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Chooses between the five status sections and the per-workspace groups; the header button
    // toggles it.
    var organization by remember { mutableStateOf(SessionListOrganization.StatusGrouped) }
    var searchQuery by remember { mutableStateOf("") }
    // The completed shelf starts collapsed; a non-blank search shows its rows even while this
    // stays false.
    var completedExpanded by remember { mutableStateOf(false) }

    // 看板层：切项目或连接变化时重拉；在线期间定时轮询。
    val kanbanSessionsState = remember { mutableStateOf<List<KanbanSessionSummary>>(emptyList()) }
    var kanbanSessions by kanbanSessionsState
    // Starts true so the first frame can show the syncing spinner; reloadKanban and the offline
    // branch are what set it back to false.
    val initialLoadingState = remember { mutableStateOf(true) }
    var initialLoading by initialLoadingState
    var isRefreshing by remember { mutableStateOf(false) }
    // Ids archived or deleted from this screen. They are only ever added to here, so such a row
    // stays hidden even if a later fetch still returns it.
    var removedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var projectMenuExpanded by remember { mutableStateOf(false) }
    // A non-null target opens the action menu at contextAnchor; both are set together by a row's
    // long-press handler.
    var contextTarget by remember { mutableStateOf<KanbanSessionSummary?>(null) }
    var contextAnchor by remember { mutableStateOf(Offset.Zero) }
    // Non-null while the rename dialog is open; renameDraft holds the edited text.
    var renamingSession by remember { mutableStateOf<KanbanSessionSummary?>(null) }
    var renameDraft by remember { mutableStateOf("") }
    // Non-null while the delete confirmation is open.
    var deletingSession by remember { mutableStateOf<KanbanSessionSummary?>(null) }
    val catalogForSelection = state.catalog
    val projectList = catalogForSelection?.projects ?: emptyList()
    val workspaceList = catalogForSelection?.workspaces ?: emptyList()
    // Matches the selected id to a project ignoring case. It is null when nothing is selected or
    // when the id is not in the catalog, and in both cases the project filter below lets every
    // session through.
    val selectedProject = remember(projectList, state.selectedProjectId) {
        projectList.firstOrNull { state.selectedProjectId?.equals(it.id, ignoreCase = true) == true }
    }
    // This reloads when the project, the connection or the conversation count changes. silent
    // tells reloadKanban whether a list was already shown.
    LaunchedEffect(state.selectedProjectId, state.connection, state.conversations.size) {
        // Only an online connection fetches; the list already loaded stays in place when the
        // connection drops.
        if (state.connection == ConnectionState.Online) {
            reloadKanban(
                sessions = kanbanSessionsState,
                loading = initialLoadingState,
                model = model,
                state = state,
                silent = kanbanSessions.isNotEmpty()
            )
        } else {
            // Offline there is no fetch to clear the flag, so it is cleared here, otherwise the
            // spinner could stay up for good.
            initialLoading = false
        }
    }
    // The polling loop outlives many recompositions, so it reads conversations through this holder
    // to see the newest UiState without restarting.
    val latestState by rememberUpdatedState(state)
    // The loop restarts whenever the project or the connection changes. It waits before its first
    // fetch because the effect above has just loaded.
    LaunchedEffect(state.selectedProjectId, state.connection) {
        while (isActive) {
            // 有运行中的会话时轮询更勤，空闲时放缓。
            val anyRunning = kanbanSessions.any { it.isRunning || it.status == KanbanSessionStatus.InProgress } ||
                latestState.conversations.any {
                    it.status.equals("inprogress", ignoreCase = true) ||
                        it.status.equals("running", ignoreCase = true)
                }
            // The running check is taken before the wait. With any running session the next poll
            // comes after 3.5 s, otherwise after 12 s, so a change in running state only affects
            // the interval after the current wait ends.
            delay(if (anyRunning) 3_500L else 12_000L)
            // Because connection is a key of this effect, the state captured at launch still holds
            // the current connection here.
            if (state.connection == ConnectionState.Online) {
                reloadKanban(
                    sessions = kanbanSessionsState,
                    loading = initialLoadingState,
                    model = model,
                    state = state,
                    silent = true
                )
            }
        }
    }

    // 看板为主；看板里没出现的会话补在后面。滤掉已归档和本机已删除的。
    val visibleSessions = remember(kanbanSessions, state.conversations, workspaceList, projectList, selectedProject, searchQuery, removedIds) {
        // Board sessions go in first, keyed by id, so they win over a conversation with the same
        // id; the final sort decides the display order.
        val merged = LinkedHashMap<String, KanbanSessionSummary>()
        kanbanSessions.forEach { session ->
            if (!session.isArchived && session.id !in removedIds) merged[session.id] = session
        }
        // A conversation is only added when its id is neither removed nor already on the board. It
        // is converted with the branch of its workspace, which is null when the workspace is not
        // in the catalog.
        state.conversations.forEach { conversation ->
            if (conversation.id !in removedIds && conversation.id !in merged) {
                val workspace = workspaceList.firstOrNull { it.id == conversation.workspaceId }
                val summary = KanbanSessionSummary.fromConversationSummary(conversation, workspace?.branch)
                if (!summary.isArchived) merged[conversation.id] = summary
            }
        }
        // This is null when no project is selected. A selected project with no workspaces yields
        // an empty set, which matches no session in the filter below.
        val selectedProjectWorkspaceIds = selectedProject?.let { project ->
            workspaceList
                .filter { it.projectId.equals(project.id, ignoreCase = true) }
                .map { it.id }
                .toSet()
        }
        // The query is trimmed and lowercased with the root locale, the same way each field below
        // is lowercased, so matching ignores case. For example, " Api " becomes "api" and matches
        // the title "Fix API client".
        val normalizedQuery = searchQuery.trim().lowercase(Locale.ROOT)
        merged.values
            .filter { session ->
                val matchesProject = selectedProjectWorkspaceIds == null ||
                    session.workspaceId in selectedProjectWorkspaceIds
                // Each field is tested for containing the query: project name, resolved title,
                // workspace label, agent label and model. A blank query keeps every session that
                // passes the project filter.
                val matchesQuery = normalizedQuery.isEmpty() || listOf(
                    projectNameForWorkspace(workspaceList, projectList, session.workspaceId).orEmpty(),
                    session.resolvedTitle,
                    session.workspaceDisplayLabel,
                    session.agentDisplayLabel,
                    session.model.orEmpty()
                ).any { it.lowercase(Locale.ROOT).contains(normalizedQuery) }
                matchesProject && matchesQuery
            }
            .sortedWith(compareByDescending<KanbanSessionSummary> { it.isPinned }.thenByDescending { it.updatedEpochMs ?: 0L })
    }
    // The spinner replaces the list only on the first load, while nothing is visible and
    // conversations are still loading. Later reloads keep the list on screen.
    val showSkeletonRows = initialLoading && visibleSessions.isEmpty() && state.conversationsLoading
    val isOnline = state.connection == ConnectionState.Online
    // The dot uses the pass colour only when online; every other connection state gets the hold
    // colour.
    val connectionDot = if (isOnline) colors.pass else colors.hold

    // The top bar is a Box whose three parts align to start, centre and end, so the title stays
    // centred however wide the side parts are.
    Column(Modifier.fillMaxSize().background(colors.bg)) {
        // 顶栏：不套卡片；三区共用纵向中心轴。
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            Box(Modifier.align(Alignment.CenterStart)) {
                // Tapping the project chip opens the dropdown anchored in the same Box.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { projectMenuExpanded = true }
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The layers icon means all projects; a folder icon means one project is
                    // selected.
                    Icon(
                        if (selectedProject == null) Icons.Rounded.Layers else Icons.Rounded.Folder,
                        null,
                        Modifier.size(15.dp),
                        tint = colors.textPrimary
                    )
                    Text(
                        selectedProject?.name ?: "全部项目",
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Icon(Icons.Rounded.KeyboardArrowDown, null, Modifier.size(15.dp), tint = colors.textSecondary)
                }
                QualatiaDropdownMenu(
                    expanded = projectMenuExpanded,
                    onDismissRequest = { projectMenuExpanded = false }
                ) {
                    // Choosing all projects passes null, which clears the project filter and the
                    // project sent with the next fetch.
                    QualatiaDropdownMenuItem(
                        label = "全部项目",
                        leadingIcon = Icons.Rounded.Layers,
                        trailingCheck = selectedProject == null,
                        onClick = {
                            projectMenuExpanded = false
                            model.selectProjectInPlace(null)
                        }
                    )
                    // The divider and the project entries only appear when the catalog lists
                    // projects.
                    if (projectList.isNotEmpty()) {
                        QualatiaDropdownDivider()
                        projectList.forEach { project ->
                            QualatiaDropdownMenuItem(
                                label = project.name,
                                leadingIcon = Icons.Rounded.Folder,
                                trailingCheck = selectedProject?.id.equals(project.id, ignoreCase = true),
                                onClick = {
                                    projectMenuExpanded = false
                                    model.selectProjectInPlace(project.id)
                                }
                            )
                        }
                    }
                    // The projects screen (Route.Folders) belongs to this tab; it is opened from here.
                    QualatiaDropdownDivider()
                    // Always offered, whatever the project list holds.
                    QualatiaDropdownMenuItem(
                        label = "项目文件",
                        leadingIcon = Icons.Rounded.FolderOpen,
                        onClick = {
                            projectMenuExpanded = false
                            model.go(Route.Folders)
                        }
                    )
                }
            }
            Text(
                "会话",
                modifier = Modifier.align(Alignment.Center),
                color = colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            // The right side holds the optional scan button and the connection pill.
            Row(
                Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The scan button is only drawn when a callback is given; it is the only item here
                // with a content description.
                if (onScanQr != null) {
                    Icon(
                        Icons.Rounded.QrCodeScanner,
                        contentDescription = "扫码配对",
                        modifier = Modifier.clip(CircleShape).clickable(onClick = onScanQr).padding(4.dp).size(18.dp),
                        tint = colors.textSecondary
                    )
                }
            // Tapping the pill opens the desktop connection screen in every connection state, not
            // only when offline.
            Row(
                Modifier
                    // 细描边小药丸，点按打开桌面端连接。
                    .clip(CircleShape)
                    .background(colors.card)
                    .border(0.6.dp, colors.stroke, CircleShape)
                    .clickable { model.openDesktopConnect() }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(6.5.dp).clip(CircleShape).background(connectionDot))
                // Online shows a fixed label; any other state takes its text from connectionLabel.
                Text(
                    if (isOnline) "已连接" else connectionLabel(state.connection),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            }
        }
        // The caller's notices are drawn between the top bar and the list.
        notices()

        // 待你处理入口。
        if (state.inbox.isNotEmpty()) {
            Row(
                Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.hold.copy(alpha = 0.14f))
                    .clickable { openFirstInboxConversation(model, state) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "${state.inbox.size} 条待你审批或回复",
                    modifier = Modifier.weight(1f),
                    style = TextStyle(
                        color = colors.hold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFeatureSettings = "tnum"
                    )
                )
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(16.dp), tint = colors.hold)
            }
        }

        // showSkeletonRows swaps the whole refreshable list for a centred spinner and text.
        if (showSkeletonRows) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = colors.accent, strokeWidth = 2.dp)
                    Text("正在同步会话…", color = colors.textSecondary, fontSize = 14.sp)
                }
            }
        } else {
            // Pull to refresh runs a silent reload, so the list stays on screen and only the
            // refresh indicator shows while isRefreshing is true.
            CompanionRefresh(
                refreshing = isRefreshing,
                onRefresh = {
                    scope.launch {
                        isRefreshing = true
                        reloadKanban(
                            sessions = kanbanSessionsState,
                            loading = initialLoadingState,
                            model = model,
                            state = state,
                            silent = true
                        )
                        // reloadKanban catches fetch failures itself, so a failed fetch still gets
                        // here and the indicator clears.
                        isRefreshing = false
                    }
                },
                modifier = Modifier.fillMaxSize()
            ) {
                // 按状态分组：进行中、待审阅、最近活跃、待办、已完成。
                val statusGroups = remember(visibleSessions, state.manuallyCompletedSessionIds) {
                    // The clock is read once, so every recent-activity check in one grouping uses
                    // the same moment. Because the block is remembered, the groups only change
                    // when the sessions or the manually completed ids change, not as time passes.
                    val now = System.currentTimeMillis()
                    val running = visibleSessions.filter {
                        it.status == KanbanSessionStatus.InProgress ||
                            (it.isRunning && it.status != KanbanSessionStatus.InReview)
                    }
                    val runningIds = running.mapTo(HashSet()) { it.id }
                    // Review takes in-review sessions that are not already in the running group.
                    val review = visibleSessions.filter {
                        it.status == KanbanSessionStatus.InReview && it.id !in runningIds
                    }
                    // This group is decided by isRecentlyActiveReadSession alone, so it can share
                    // sessions with the other groups except done.
                    val recentRead = visibleSessions.filter {
                        it.isRecentlyActiveReadSession(state.manuallyCompletedSessionIds, now)
                    }
                    val todo = visibleSessions.filter { it.status == KanbanSessionStatus.Todo && !it.isRunning }
                    // Done leaves out running sessions and recently active read ones, so a
                    // completed session read a short while ago is listed under recent activity
                    // instead.
                    val done = visibleSessions.filter {
                        it.status == KanbanSessionStatus.Done && !it.isRunning &&
                            !it.isRecentlyActiveReadSession(state.manuallyCompletedSessionIds, now)
                    }
                    listOf(running, review, recentRead, todo, done)
                }
                // A List has five component functions in Kotlin, so the five groups come back out
                // in the order they were built.
                val (running, review, recentRead, todo, done) = statusGroups
                // Completed sessions do not count as active. With no query and no active session,
                // the all-done banner shows above the shelf.
                val hasActiveSessions = running.isNotEmpty() || review.isNotEmpty() ||
                    recentRead.isNotEmpty() || todo.isNotEmpty()
                val hasQuery = searchQuery.trim().isNotEmpty()
                // Groups are only built in workspace mode. In status mode this stays empty, so no
                // grouping work is done.
                val workspaceGroups = remember(visibleSessions, organization, projectList, workspaceList) {
                    if (organization != SessionListOrganization.WorkspaceGrouped) {
                        emptyList<Map.Entry<String, List<KanbanSessionSummary>>>()
                    } else {
                        // The key is "project · workspace label", or the project name alone when
                        // the label is empty. Sessions whose workspace has no known project share
                        // the fallback project name.
                        visibleSessions
                            .groupBy { session ->
                                val projectName = projectNameForWorkspace(workspaceList, projectList, session.workspaceId)
                                    .ifEmpty { "其他项目" }
                                val workspaceLabel = session.workspaceDisplayLabel
                                if (workspaceLabel.isNotEmpty()) "$projectName · $workspaceLabel" else projectName
                            }
                            .entries
                            .sortedByDescending { entry -> entry.value.maxOf { it.updatedEpochMs ?: 0L } }
                    }
                }
                // The bottom padding adds 18 dp to the dock clearance, so the last row can scroll
                // clear of the bottom dock.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = 6.dp,
                        end = 16.dp,
                        bottom = BOTTOM_DOCK_CLEARANCE + 18.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The search field and the mode toggle are the first item, so they scroll with
                    // the list.
                    item(key = "header_controls") {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                value = searchQuery,
                                onValueChange = { searchQuery = it },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                placeholder = { Text("搜索会话") }
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The count is of all visible sessions after the search and
                                // project filter, completed ones included.
                                Text(
                                    "${visibleSessions.size} 个会话",
                                    modifier = Modifier.weight(1f),
                                    color = colors.textSecondary,
                                    fontSize = 12.sp
                                )
                                // Switches between the two modes. The label names the mode the
                                // button will switch to, not the one shown now.
                                TextButton({
                                    organization = if (organization == SessionListOrganization.StatusGrouped) {
                                        SessionListOrganization.WorkspaceGrouped
                                    } else {
                                        SessionListOrganization.StatusGrouped
                                    }
                                }) {
                                    Text(if (organization == SessionListOrganization.StatusGrouped) "按工作区" else "按状态")
                                }
                            }
                        }
                    }
                    // The empty message names a search miss when the query is not blank, and an
                    // empty history otherwise.
                    if (visibleSessions.isEmpty()) {
                        item(key = "empty_sessions") {
                            Text(
                                if (hasQuery) "没有匹配的会话" else "还没有会话",
                                modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp)
                            )
                        }
                    } else if (organization == SessionListOrganization.StatusGrouped) {
                        if (!hasActiveSessions && !hasQuery) {
                            item(key = "calm_all_done_banner") {
                                Text("全部处理完了", color = colors.textSecondary, fontSize = 13.sp)
                            }
                        }
                        // Each status section passes true as selected, which SessionRowItem uses
                        // to show the status badge; workspace groups pass false.
                        if (running.isNotEmpty()) {
                            item(key = "sec_running") {
                                SessionSectionBlock(
                                    "进行中",
                                    StatusOrange,
                                    Icons.Rounded.PlayArrow,
                                    running,
                                    state,
                                    true,
                                    { workspaceId -> projectNameForWorkspace(workspaceList, projectList, workspaceId) },
                                    { session -> openSession(session, model) },
                                    { session, anchor ->
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        contextAnchor = anchor
                                        contextTarget = session
                                    }
                                )
                            }
                        }
                        if (review.isNotEmpty()) {
                            item(key = "sec_review") {
                                SessionSectionBlock(
                                    "待审阅",
                                    StatusPurple,
                                    Icons.Rounded.Edit,
                                    review,
                                    state,
                                    true,
                                    { workspaceId -> projectNameForWorkspace(workspaceList, projectList, workspaceId) },
                                    { session -> openSession(session, model) },
                                    { session, anchor ->
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        contextAnchor = anchor
                                        contextTarget = session
                                    }
                                )
                            }
                        }
                        if (recentRead.isNotEmpty()) {
                            item(key = "sec_recent_read") {
                                SessionSectionBlock(
                                    "最近活跃",
                                    StatusTeal,
                                    Icons.Rounded.Notifications,
                                    recentRead,
                                    state,
                                    true,
                                    { workspaceId -> projectNameForWorkspace(workspaceList, projectList, workspaceId) },
                                    { session -> openSession(session, model) },
                                    { session, anchor ->
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        contextAnchor = anchor
                                        contextTarget = session
                                    }
                                )
                            }
                        }
                        if (todo.isNotEmpty()) {
                            item(key = "sec_todo") {
                                SessionSectionBlock(
                                    "待办",
                                    StatusBlue,
                                    Icons.Rounded.DateRange,
                                    todo,
                                    state,
                                    true,
                                    { workspaceId -> projectNameForWorkspace(workspaceList, projectList, workspaceId) },
                                    { session -> openSession(session, model) },
                                    { session, anchor ->
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        contextAnchor = anchor
                                        contextTarget = session
                                    }
                                )
                            }
                        }
                        if (done.isNotEmpty()) {
                            // The shelf header toggles completedExpanded with a light haptic tick,
                            // and its arrow points down while open.
                            item(key = "sec_done_shelf") {
                                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(10.dp))
                                            .clickable {
                                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                                completedExpanded = !completedExpanded
                                            }
                                            .padding(vertical = 6.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            "已完成 · ${done.size}",
                                            modifier = Modifier.weight(1f),
                                            color = colors.textSecondary,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        Icon(
                                            if (completedExpanded) Icons.Rounded.KeyboardArrowDown
                                            else Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                                            null,
                                            Modifier.size(16.dp),
                                            tint = colors.textSecondary
                                        )
                                    }
                                    // A non-blank search forces the completed rows open, so
                                    // matches are not hidden inside a collapsed shelf.
                                    if (completedExpanded || hasQuery) {
                                        SessionSectionBlock(
                                            "已完成",
                                            StatusGreen,
                                            Icons.Rounded.CheckCircle,
                                            done,
                                            state,
                                            true,
                                            { workspaceId -> projectNameForWorkspace(workspaceList, projectList, workspaceId) },
                                            { session -> openSession(session, model) },
                                            { session, anchor ->
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                contextAnchor = anchor
                                                contextTarget = session
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // Group names are groupBy keys and so unique, and the prefix keeps these
                        // item keys apart from the header and empty-state keys.
                        workspaceGroups.forEach { (groupName, groupSessions) ->
                            item(key = "ws_group_$groupName") {
                                SessionSectionBlock(
                                    groupName,
                                    colors.accent,
                                    Icons.Rounded.Folder,
                                    groupSessions,
                                    state,
                                    false,
                                    { workspaceId -> projectNameForWorkspace(workspaceList, projectList, workspaceId) },
                                    { session -> openSession(session, model) },
                                    { session, anchor ->
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        contextAnchor = anchor
                                        contextTarget = session
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The menu only shows while the connection allows writes. contextTarget is not cleared when
    // writes stop, so the menu comes back when they are allowed again.
    val target = contextTarget
    if (target != null && state.connection.allowsWrites) {
        // Here the recent-activity check is called without a time, unlike the grouping above.
        val recentlyActiveRead = target.isRecentlyActiveReadSession(state.manuallyCompletedSessionIds)
        val items = buildList {
            // An entry is offered for each active column except the session's current one. A Done
            // session that counts as recently active read still gets the Done entry; for example,
            // a completed session read a minute ago is listed under recent activity, and marking
            // it Done moves it to the shelf.
            KanbanSessionStatus.activeColumns.forEach { status ->
                val isCurrent = target.status == status && (status != KanbanSessionStatus.Done || !recentlyActiveRead)
                if (!isCurrent) {
                    add(ActionMenuItem("标为「${status.title}」", false) {
                        // The local copy changes first so the row moves section at once, then the
                        // model records the manual status.
                        kanbanSessions = kanbanSessions.map { item ->
                            if (item.id == target.id) item.copy(status = status) else item
                        }
                        model.setManualSessionStatus(target.id, status)
                    })
                }
            }
            // The toggle is decided from the session as it was when the menu opened.
            add(ActionMenuItem(if (target.isPinned) "取消置顶" else "置顶会话", false) {
                val pinned = !target.isPinned
                // The local pin time is the current instant as an ISO-8601 string, so the pinned
                // session sorts first at once; setSessionPinned then runs in the screen scope.
                kanbanSessions = kanbanSessions.map { item ->
                    if (item.id == target.id) item.copy(pinnedAt = if (pinned) Instant.now().toString() else null) else item
                }
                scope.launch { setSessionPinned(model, target, pinned) }
            })
            add(ActionMenuItem("重命名", false) {
                // The draft starts from the custom name, or from the resolved title when there is
                // none.
                renameDraft = target.name ?: target.resolvedTitle
                renamingSession = target
            })
            // Forking is only offered when the session supports it.
            if (target.isForkSupported) {
                add(ActionMenuItem("创建分支会话", false) {
                    scope.launch { forkSession(model, target) }
                })
            }
            // The id is added to removedIds before archiveConversation is called, so the row
            // leaves the list at once.
            add(ActionMenuItem("归档会话", false) {
                removedIds = removedIds + target.id
                model.archiveConversation(target.id)
            })
            // Delete only opens the confirmation dialog; true marks the entry as destructive.
            add(ActionMenuItem("删除会话", true) { deletingSession = target })
        }
        // Dismissing the menu clears contextTarget, which removes it from composition.
        ActionMenu(items, { contextTarget = null }, contextAnchor)
    }
    // Captured in a local val so the confirm handler keeps the session even after renamingSession
    // is cleared.
    val activeRename = renamingSession
    if (activeRename != null) {
        AlertDialog(
            onDismissRequest = { renamingSession = null },
            confirmButton = {
                TextButton({
                    // A blank draft becomes a null name locally, so the row falls back to its
                    // resolved title, and renameSession sends it as null too.
                    val newName = renameDraft.trim()
                    // The dialog closes before the local rename and the remote call, so it never
                    // waits on the host.
                    renamingSession = null
                    kanbanSessions = kanbanSessions.map { item ->
                        if (item.id == activeRename.id) item.copy(name = newName.takeIf { it.isNotEmpty() }) else item
                    }
                    // The trimmed text, possibly empty, is what renameSession receives.
                    scope.launch { renameSession(model, activeRename, newName) }
                }) { Text("确定") }
            },
            dismissButton = { TextButton({ renamingSession = null }) { Text("取消") } },
            title = { Text("重命名会话") },
            text = {
                OutlinedTextField(
                    value = renameDraft,
                    onValueChange = { renameDraft = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("会话名称") },
                    singleLine = true
                )
            }
        )
    }
    // Captured so the confirm handler still has the session after the dialog state is cleared.
    val activeDelete = deletingSession
    if (activeDelete != null) {
        AlertDialog(
            onDismissRequest = { deletingSession = null },
            confirmButton = {
                TextButton({
                    deletingSession = null
                    // This hides the row at once, the same way archiving does, before the delete
                    // runs.
                    removedIds = removedIds + activeDelete.id // 立即从列表收起。
                    // The remote delete runs in the screen scope after the row is already hidden.
                    scope.launch { conversationListDeleteSession(model, activeDelete) }
                }) { Text("删除") }
            },
            dismissButton = { TextButton({ deletingSession = null }) { Text("取消") } },
            title = { Text("删除会话") },
            text = { Text("确定删除会话“${activeDelete.resolvedTitle}”吗？") }
        )
    }
}

/**
 * Fetches board sessions for the selected project in the given state and stores them. A failed
 * fetch keeps the previous list, and loading always ends false. For example, a non-silent call on
 * an empty list sets loading true, fetches, then sets it false; a silent call never raises it.
 */
internal suspend fun reloadKanban(
    sessions: MutableState<List<KanbanSessionSummary>>,
    loading: MutableState<Boolean>,
    model: CompanionModel,
    state: UiState,
    silent: Boolean = false,
) {
    // The loading indicator is only shown when a visible reload starts from an empty list.
    if (!silent && sessions.value.isEmpty()) {
        loading.value = true
    }
    // Any exception from the fetch is caught, so callers never see it and the list is simply left
    // as it was.
    runCatching { model.fetchKanbanSessions(state.selectedProjectId) }
        .onSuccess { fresh ->
            sessions.value = fresh
        }
    // This runs after success and failure alike, which is what ends the first-load spinner.
    loading.value = false
}

/**
 * Used by the search filter, by workspace grouping and for the project name shown on each row.
 */
internal fun projectNameForWorkspace(
    workspaces: List<CatalogWorkspace>,
    projects: List<CatalogProject>,
    workspaceId: String,
): String {
    val workspace = workspaces.firstOrNull { it.id == workspaceId } ?: return ""
    // The workspace id must match exactly, while the project id is compared ignoring case. Returns
    // "" if either lookup misses.
    return projects.firstOrNull { it.id.equals(workspace.projectId, ignoreCase = true) }?.name.orEmpty()
}

private fun openFirstInboxConversation(
    model: CompanionModel,
    state: UiState,
) {
    // first() throws on an empty inbox, so this must only run when the inbox has entries.
    model.openConversation(state.inbox.first().conversationId)
}

private fun syncInbox(
    scope: CoroutineScope,
    model: CompanionModel,
    sessions: MutableState<List<KanbanSessionSummary>>,
    loading: MutableState<Boolean>,
    syncing: MutableState<Boolean>,
    state: UiState,
) {
    // Both flags go up before the conversation reload, and the kanban reload runs after it in the
    // same coroutine. reloadKanban then lowers loading, not syncing.
    scope.launch {
        loading.value = true
        syncing.value = true
        model.loadConversations()
        reloadKanban(sessions, loading, model, state, false)
    }
}

/**
 * Records a manual status locally and on the model, adjusting the running flag to match.
 */
private fun applyManualStatus(
    model: CompanionModel,
    summary: KanbanSessionSummary,
    status: KanbanSessionStatus,
    sessions: MutableState<List<KanbanSessionSummary>>,
) {
    // Only a session that stays in progress keeps its running flag.
    sessions.value = sessions.value.map {
        if (it.id == summary.id) {
            it.copy(status = status, isRunning = if (status == KanbanSessionStatus.InProgress) it.isRunning else false)
        } else {
            it
        }
    }
    // The model is told only after the local list has changed.
    model.setManualSessionStatus(summary.id, status)
}

/**
 * Flips the pin state: the local copy changes at once, and the model call runs in the given scope.
 */
private fun togglePin(
    summary: KanbanSessionSummary,
    scope: CoroutineScope,
    sessions: MutableState<List<KanbanSessionSummary>>,
    model: CompanionModel,
) {
    // The new state comes from the summary passed in, not from the current entry in the list.
    val nextPin = !summary.isPinned
    sessions.value = sessions.value.map {
        if (it.id == summary.id) {
            // Pinning stores the current instant as an ISO-8601 string; unpinning clears it.
            it.copy(pinnedAt = if (nextPin) Instant.now().toString() else null)
        } else {
            it
        }
    }
    scope.launch {
        model.pinConversation(summary.id, nextPin)
    }
}

/**
 * Marks a session Done through the model only; the local list is left for the next reload to
 * update.
 */
private fun completeSession(
    scope: CoroutineScope,
    model: CompanionModel,
    summary: KanbanSessionSummary,
) {
    scope.launch {
        model.setManualSessionStatus(summary.id, KanbanSessionStatus.Done)
    }
}

/**
 * Hides the session by adding it to the given id set, then archives it through the model.
 */
private fun archiveSession(
    summary: KanbanSessionSummary,
    model: CompanionModel,
    archivedIds: MutableState<Set<String>>,
) {
    archivedIds.value = archivedIds.value + summary.id
    model.archiveConversation(summary.id)
}

/**
 * Stores the summary in the given holder.
 */
private fun selectSession(
    summary: KanbanSessionSummary,
    selectedSession: MutableState<KanbanSessionSummary?>,
) {
    selectedSession.value = summary
}

/**
 * Opens a conversation. A session that completes when viewed is first marked viewed, locally
 * through the callback and then on the model.
 */
private fun openSession(
    session: KanbanSessionSummary,
    model: CompanionModel,
    onMarkViewedLocal: (String) -> Unit = {},
) {
    // Callers here pass no callback, so only the model is told.
    if (session.completesWhenViewed) {
        onMarkViewedLocal(session.id)
        model.markSessionViewed(session.id)
    }
    model.openConversation(session.id)
}

/**
 * A bordered card with an icon, a headline and a hint; filtered switches both texts to the
 * no-match wording.
 */
@Composable
internal fun EmptySessionsCard(filtered: Boolean) {
    val colors = QualatiaTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.card)
            .border(0.6.dp, colors.stroke, shape)
            .padding(horizontal = 20.dp, vertical = 42.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.ChatBubbleOutline, null, tint = colors.textTertiary, modifier = Modifier.size(32.dp))
        Text(
            text = if (filtered) "没有找到匹配的会话" else "暂无会话记录",
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = if (filtered) "请尝试更换搜索关键词或切换项目筛选" else "点击底部胶囊栏中间的 + 发起新会话",
            color = colors.textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

// Section header (icon, title, count) followed by the grouped card list of its sessions.
@Composable
internal fun SessionSectionBlock(
    title: String,
    tint: Color,
    icon: ImageVector,
    sessions: List<KanbanSessionSummary>,
    state: UiState,
    selected: Boolean,
    workspaceName: (String) -> String,
    onSessionClick: (KanbanSessionSummary) -> Unit,
    onSessionMenu: (KanbanSessionSummary, Offset) -> Unit,
) {
    // Lays out a header row of icon, title and count above the card group.
    val colors = QualatiaTheme.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, Modifier.size(14.dp), tint = tint)
            Text(
                title,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                color = colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The count uses tabular figures so its width stays steady as digits change.
            Text(
                sessions.size.toString(),
                style = TextStyle(fontSize = 11.5.sp, color = colors.textTertiary, fontWeight = FontWeight.Medium, fontFeatureSettings = "tnum"),
            )
            Spacer(Modifier.weight(1f))
        }
        // selected is passed through unchanged and becomes the row's showStatusBadge.
        SessionCardGroup(
            sessions = sessions,
            state = state,
            selected = selected,
            workspaceName = workspaceName,
            onSessionClick = onSessionClick,
            onSessionMenu = onSessionMenu,
        )
    }
}

// Rounded card holding one row per session, separated by inset dividers.
@Composable
internal fun SessionCardGroup(
    sessions: List<KanbanSessionSummary>,
    state: UiState,
    selected: Boolean,
    workspaceName: (String) -> String,
    onSessionClick: (KanbanSessionSummary) -> Unit,
    onSessionMenu: (KanbanSessionSummary, Offset) -> Unit,
) {
    // Rows share one rounded card with a border drawn on the same shape.
    val colors = QualatiaTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.card)
            .border(0.6.dp, colors.stroke, shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The workspaceName callback is called with the workspace id; every caller in this screen
        // passes projectNameForWorkspace, so rows receive a project name.
        sessions.forEachIndexed { index, session ->
            SessionRowItem(
                session,
                state,
                selected,
                workspaceName(session.workspaceId),
                { onSessionClick(session) },
                { offset -> onSessionMenu(session, offset) },
            )
            // Dividers only go between rows, never after the last one. The 56 dp inset keeps them
            // clear of the 14 dp row padding plus the 32 dp avatar.
            if (index < sessions.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 56.dp),
                    color = colors.hairline,
                    thickness = 0.5.dp,
                )
            }
        }
    }
}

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
    // A blank agent key falls back to "claude_code" for both the avatar and the catalog lookup.
    val agentKey = summary.effectiveAgentKey.ifBlank { "claude_code" }
    // A lookup miss leaves agent null, so the avatar gets no icon and an empty display name.
    val agent = catalogAgent(state, agentKey)
    val rawPath = summary.workspaceDisplayLabel
    // The project name is only shown in the all-projects view, and only when it is not blank.
    val showProjectName = !projectName.isNullOrBlank() && state.selectedProjectId == null

    // 工作区路径行 = 第 2 行显示的内容。
    //   - 全项目视图：清掉开头的「项目名 + · 或 /」，留下纯路径
    //   - 单项目视图：保留完整路径
    val displayPath = remember(projectName, rawPath, showProjectName) {
        // Example with project "app": "app · src/ui" becomes "src/ui", "app/lib" becomes "lib",
        // and "App" becomes "", which hides the path. With one project selected, the label stays
        // as given, untrimmed.
        val withSpaces = "$projectName · "
        val withSlash = "$projectName/"
        var path = rawPath
        if (showProjectName && !projectName.isNullOrBlank()) {
            path = path.trim()
            path = when {
                path.equals(projectName, ignoreCase = true) -> ""
                path.startsWith(withSpaces, ignoreCase = true) -> path.substring(withSpaces.length).trim()
                path.startsWith(withSlash, ignoreCase = true) -> path.substring(withSlash.length).trim()
                else -> path
            }
        }
        path
    }

    // Keyed on updatedAt only, so the text does not advance with the clock while the row stays
    // composed and the timestamp is unchanged.
    val relTime = remember(summary.updatedAt) { relativeTime(summary.updatedAt) }

    val statusDotColor: Color? = when {
        summary.isRunning -> StatusOrange
        summary.status == KanbanSessionStatus.InProgress -> StatusOrange
        summary.status == KanbanSessionStatus.InReview -> StatusPurple
        else -> null
    }

    // SessionCardGroup hands the tap handler in as onLongPress and the menu handler as
    // onLongPressPosition; both go to longPressModifier.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(longPressModifier(onLongPress, onLongPressPosition))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar box is 32 dp, with the status dot laid over its bottom-end corner.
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
            // The dot is pushed 2 dp outside the corner and drawn with a 1.5 dp card-coloured
            // ring, so it stands apart from the avatar tile.
            if (statusDotColor != null) {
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
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.5f.dp)
        ) {
            // 第一行：[置顶小图标] + 标题。
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The pin icon comes before the title, so pinned titles start 16 dp further in.
                if (summary.isPinned) {
                    Icon(
                        Icons.Rounded.PushPin,
                        contentDescription = "已置顶",
                        modifier = Modifier.size(11.dp),
                        tint = StatusOrange
                    )
                }
                // The title stays on one line and ends with an ellipsis when too long.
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
                // In the all-projects view the project name leads the second line, and displayPath
                // has had that prefix removed.
                if (showProjectName) {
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
            // relativeTime returns an empty string for an unparseable timestamp, and then no time
            // is shown.
            if (relTime.isNotEmpty()) {
                Text(
                    text = relTime,
                    style = TextStyle(
                        color = colors.textTertiary,
                        fontSize = 11.sp,
                        fontFeatureSettings = "tnum"
                    )
                )
            }
            // Badges only appear in the status sections; workspace groups pass false.
            if (showStatusBadge) {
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

private fun sessionStatusBadge(
    session: KanbanSessionSummary,
    manuallyCompletedIds: Set<String>,
): Pair<String, Color> {
    // A running session is shown as in progress whatever its board status is.
    if (session.isRunning || session.status == KanbanSessionStatus.InProgress) {
        return "进行中" to StatusOrange
    }
    // Done splits by recent activity. Every status has a branch, because this when is used as a
    // value with no else.
    return when (session.status) {
        KanbanSessionStatus.Done -> {
            if (session.isRecentlyActiveReadSession(manuallyCompletedIds)) {
                "近期对话" to StatusTeal
            } else {
                "已完成" to StatusGreen
            }
        }
        KanbanSessionStatus.InProgress -> "进行中" to StatusOrange
        KanbanSessionStatus.InReview -> "待检查" to StatusPurple
        KanbanSessionStatus.Todo -> "待开始" to StatusBlue
        // Archived is the only status drawn in plain gray rather than one of the status colours.
        KanbanSessionStatus.Archived -> "已归档" to Color.Gray
    }
}

/**
 * Turns a host timestamp into a short age, using whole units rounded down. For example, 59 s gives
 * the "just now" text, 90 min gives "1h", and 3060 min gives "2d". An unparseable input gives "".
 */
fun relativeTime(raw: String): String {
    return parseHostTimestampEpochMillis(raw)?.let { parsed ->
        val minutes = ((System.currentTimeMillis() - parsed).coerceAtLeast(0) / 60_000)
        when {
            minutes < 1 -> "刚刚"
            minutes < 60 -> "${minutes}m"
            // Under a day the age is in whole hours, from 1h to 23h; from 1440 minutes on it is in
            // whole days.
            minutes < 24 * 60 -> "${minutes / 60}h"
            else -> "${minutes / (24 * 60)}d"
        }
    }.orEmpty()
}
