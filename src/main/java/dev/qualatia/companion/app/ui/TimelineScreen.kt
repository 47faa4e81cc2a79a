/*
 * Shows one conversation full screen and follows it live. TimelineScreen takes the conversation id
 * from the current route and hosts TimelinePane. TimelinePane builds what it shows from UiState:
 * it uses the timeline view when that view belongs to this conversation, and falls back to the
 * conversation summary for title, agent and workspace. Each user action becomes a CompanionModel
 * call keyed by the conversation id, while remembered local flags decide which sheets are open. A
 * seed text and its version number are shared by the composer, queued-input take-back and
 * sendComposerText; they put text back into the composer and rerun the scroll to the last item.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.ComposerToken
import dev.qualatia.companion.ConversationView
import dev.qualatia.companion.FileChangeItem
import dev.qualatia.companion.NoticeSeverity
import dev.qualatia.companion.QueuedInput
import dev.qualatia.companion.TokenPrefix
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.Route
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono
import dev.qualatia.companion.app.ui.timeline.EngineHandoffSheet
import dev.qualatia.companion.app.ui.timeline.SessionDrawerKind
import dev.qualatia.companion.app.ui.timeline.SessionInfoSheet
import dev.qualatia.companion.app.ui.timeline.SideChatSheet
import dev.qualatia.companion.compactSessionConfigSummary
import dev.qualatia.companion.slashCatalog

/** The open conversation full screen; back returns to the conversation list. */
@Composable
fun TimelineScreen(state: UiState, model: CompanionModel, notices: @Composable () -> Unit = {}) {
    // Any other route renders nothing, so this screen draws only while the route is a timeline
    // route carrying a conversation id.
    val conversationId = (state.route as? Route.Timeline)?.conversationId ?: return
    // Status and navigation bar insets are applied around the pane, so the pane's own layout does
    // not pad for them.
    Box(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        TimelinePane(state, model, conversationId = conversationId, onBack = { model.go(Route.Conversations) }, notices = notices)
    }
}

/**
 * Sends the composer's text into the conversation: into the running turn while one is live (the
 * model sends it as a new message when the agent can't steer), else as a new message. Then the
 * composer's seed is reset, which also scrolls the timeline to its end. The model picks the agent
 * from the conversation's session, so [agentId] is not needed here.
 */
@Suppress("UNUSED_PARAMETER")
internal fun sendComposerText(
    isLive: Boolean,
    conversationView: ConversationView?,
    model: CompanionModel,
    agentId: String,
    seedText: MutableState<String>,
    seedVersion: MutableIntState,
    text: String,
) {
    // Without a loaded view there is no conversation to address, so the text is dropped and the
    // composer's seed is left untouched.
    val view = conversationView ?: return
    // The choice between steer and send depends only on isLive, which the pane derives from the
    // view having an in-flight turn.
    if (isLive) model.steer(view.conversationId, text) else model.send(view.conversationId, text)
    seedText.value = ""
    // Setting the seed to an empty string twice in a row would not change its value, but the
    // version always changes. That bump is what the composer and the pane's scroll effect can
    // react to.
    seedVersion.intValue += 1
}

/**
 * A conversation followed live: header with its changes, files and menu (session info, agent
 * options, handoff, side chat, compact, cancel), the timeline, the permission and question cards,
 * the rate-limit banner, queued inputs, the task dock and the composer.
 */
@Composable
fun TimelinePane(
    state: UiState,
    model: CompanionModel,
    conversationId: String,
    onBack: () -> Unit,
    notices: @Composable () -> Unit = {},
) {
    val colors = QualatiaTheme.colors
    // The timeline in UiState may belong to another conversation; it is used only when its
    // conversationId matches. Otherwise view is null and the list shows the loading row.
    val view = state.timeline?.takeIf { it.conversationId == conversationId }
    val summary = state.conversations.firstOrNull { it.id == conversationId }
    // The view's agent wins unless it is blank; then the summary's agent is used, and with neither
    // the id is empty. For example, a view agentId of spaces and a summary agentId "a1" gives
    // "a1".
    val agentId = view?.agentId?.ifBlank { null } ?: summary?.agentId.orEmpty()
    val agent = catalogAgent(state, agentId)
    // The same fallback applies to the workspace. An empty workspaceId hides the folder button and
    // passes no file-opening action to the composer.
    val workspaceId = view?.workspaceId?.ifBlank { null } ?: summary?.workspaceId.orEmpty()
    val items = view?.items.orEmpty()
    // Live (a turn is in flight) and busy (thinking or running) are separate flags. Live picks
    // steer over send and shows the stop item and steering hint; busy drives the thinking row, the
    // task dock's loading and the composer's busy input.
    val isLive = view?.inFlightTurnId != null
    val busy = view?.isThinkingOrRunning == true
    // Without write access, the menu's compact and stop items and the retry button are hidden. The
    // rate-limit banner, the permission and question cards and the queued rows get this flag as
    // their showActions or enabled input.
    val allowsWrites = state.connection.allowsWrites

    // Passed to each timeline row. A non-null change opens the diff sheet focused on it, and
    // closing that sheet resets the value to null.
    val diffTarget = remember { mutableStateOf<FileChangeItem?>(null) }
    // These sheet and menu flags are remembered without a key, unlike the seed and file lists, so
    // a change of conversationId does not reset them.
    var showDiffs by remember { mutableStateOf(false) }
    var showFiles by remember { mutableStateOf(false) }
    // Holds the session drawer that is open, or null when none is. The header title and two menu
    // items set it.
    var drawer by remember { mutableStateOf<SessionDrawerKind?>(null) }
    var showHandoff by remember { mutableStateOf(false) }
    var showSideChat by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // The composer's seed: text put back into it (a queued input taken back) and its version.
    val seedText = remember(conversationId) { mutableStateOf("") }
    val seedVersion = remember(conversationId) { mutableIntStateOf(0) }

    // Holds the mention candidates for the composer, filled by the loader callbacks below. They
    // are keyed on conversationId, so another conversation starts with empty lists.
    var workspaceFiles by remember(conversationId) { mutableStateOf<List<ComposerToken>>(emptyList()) }
    var artifactFiles by remember(conversationId) { mutableStateOf<List<ComposerToken>>(emptyList()) }
    // Reruns whenever the conversation, agent or workspace changes, because these are the inputs
    // the three loads take. Results arrive through callbacks that assign the remembered lists, and
    // that assignment recomposes the pane.
    LaunchedEffect(conversationId, agentId, workspaceId) {
        model.loadSlashCommands(conversationId, agentId, workspaceId)
        // Directories are skipped. Each file becomes a File token shown by name, with "@" plus its
        // path as value and the path as key.
        model.loadWorkspaceEntries(workspaceId) { entries ->
            workspaceFiles = entries.filter { !it.directory }.map { ComposerToken(TokenPrefix.File, it.name, "@${it.path}", key = it.path) }
        }
        // Artifacts are shown by their last path segment and carry a fixed extra label. For
        // example, out/report.md shows as report.md with value @out/report.md.
        model.loadArtifactPaths(conversationId) { paths ->
            artifactFiles = paths.map { ComposerToken(TokenPrefix.File, it.substringAfterLast('/'), "@$it", "产物", key = it) }
        }
    }
    // A path that is both a workspace file and an artifact yields two tokens with the same value.
    // distinctBy keeps the first one, so the workspace token wins.
    val fileTokens = (workspaceFiles + artifactFiles).distinctBy { it.value }
    // Built from the agent id and the view's available and skill commands, with empty lists while
    // there is no view.
    val slashCommands = slashCatalog(agentId, view?.availableCommands.orEmpty(), view?.skillCommands.orEmpty())

    // The toast for this conversation is not shown over it; answering here also clears it.
    val answeredHere = {
        if (state.activeAttentionToast?.conversationId == conversationId) model.dismissAttentionToast()
    }

    val listState = rememberLazyListState()
    // Scrolls to the end whenever the item count changes or the seed version is bumped (a send or
    // a take-back). Content that changes inside an existing item, with the count unchanged, does
    // not rescroll.
    LaunchedEffect(items.size, seedVersion.intValue) { scrollToLastTimelineItem(listState) }

    // imePadding lifts the whole column above the keyboard, and the list's weight(1f) absorbs the
    // lost height.
    Column(Modifier.fillMaxSize().background(colors.bg).imePadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FloatingCircleBackButton(onBack)
            // Tapping the title block opens the session info drawer, the same as the first menu
            // item.
            Column(Modifier.weight(1f).clickable { drawer = SessionDrawerKind.Info }) {
                // The view's title is used as it is whenever present, even if blank. Without a
                // view, a non-blank summary title is used, else a fixed placeholder.
                Text(
                    view?.title ?: summary?.title?.ifBlank { null } ?: "会话",
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle prefers the compact mode and config summary and falls back to the
                // usage label when that summary is blank. Without a view, no subtitle row is
                // drawn.
                val subtitle = view?.let { compactSessionConfigSummary(it.sessionModes, it.currentModeId, it.sessionConfig) }
                    ?.ifBlank { null } ?: view?.usageLabel
                subtitle?.let { Text(it, color = colors.textTertiary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            // The change pill appears once the view reports added or deleted lines or any file
            // change. Tapping it opens the unfocused diff list.
            if (view != null && (view.additions != 0L || view.deletions != 0L || view.fileChanges.isNotEmpty())) {
                Row(
                    modifier = Modifier.clip(CircleShape).background(colors.card).clickable { showDiffs = true }.padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("+${view.additions}", color = colors.pass, fontSize = 12.sp, fontFamily = plexMono)
                    Text("−${view.deletions}", color = colors.danger, fontSize = 12.sp, fontFamily = plexMono)
                }
            }
            if (workspaceId.isNotBlank()) {
                Icon(
                    Icons.Rounded.Folder,
                    contentDescription = "浏览文件",
                    modifier = Modifier.size(34.dp).clip(CircleShape).background(colors.card).clickable { showFiles = true }.padding(8.dp),
                    tint = colors.textSecondary,
                )
            }
            Box {
                Icon(
                    Icons.Rounded.MoreHoriz,
                    contentDescription = "更多",
                    modifier = Modifier.size(34.dp).clip(CircleShape).background(colors.card).clickable { menuOpen = true }.padding(8.dp),
                    tint = colors.textPrimary,
                )
                // Each item closes the menu before acting, so the menu is not left open under a
                // sheet.
                QualatiaDropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    QualatiaDropdownMenuItem(text = "会话信息", onClick = { menuOpen = false; drawer = SessionDrawerKind.Info })
                    QualatiaDropdownMenuItem(text = "智能体选项", onClick = { menuOpen = false; drawer = SessionDrawerKind.AgentOptions })
                    // The model's handoff is opened before the sheet is shown. The composer's
                    // agent switch below follows the same order and also preselects a target.
                    QualatiaDropdownMenuItem(text = "切换引擎", onClick = {
                        menuOpen = false
                        model.openHandoff(conversationId)
                        showHandoff = true
                    })
                    QualatiaDropdownMenuItem(text = "旁路对话", onClick = { menuOpen = false; showSideChat = true })
                    // Compact and stop both act on the session, so they appear only with write
                    // access; stop also needs a live turn.
                    if (allowsWrites) {
                        QualatiaDropdownDivider()
                        QualatiaDropdownMenuItem(text = "压缩上下文", onClick = { menuOpen = false; model.compact(conversationId) })
                        if (isLive) {
                            QualatiaDropdownMenuItem(text = "停止当前回合", onClick = { menuOpen = false; model.cancel(conversationId) })
                        }
                    }
                }
            }
        }
        // Notices passed in by the caller are drawn first, then the session's own notices, each
        // dismissed by id through the model.
        notices()
        view?.notices?.forEach { notice ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 3.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (notice.severity == NoticeSeverity.Error) colors.danger.copy(alpha = 0.1f) else colors.card)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(notice.title, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    if (notice.body.isNotBlank()) Text(notice.body, color = colors.textSecondary, fontSize = 12.sp, maxLines = 3)
                }
                // Only a notice whose action is the "retry" tag offers the resume button, and only
                // with write access. The button asks the model to retry the interrupted turn.
                if (notice.action == "retry" && allowsWrites) {
                    Text(
                        "继续",
                        modifier = Modifier.clip(CircleShape).background(colors.textPrimary).clickable { model.retryInterrupted(conversationId) }
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        color = colors.bg,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Icon(
                    Icons.Rounded.Close,
                    contentDescription = "关闭提示",
                    modifier = Modifier.size(24.dp).clip(CircleShape).clickable { model.dismissSessionNotice(conversationId, notice.id) }.padding(4.dp),
                    tint = colors.textTertiary,
                )
            }
        }

        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Before the view arrives, items is empty, so this loading row is the list's only
            // content.
            if (view == null) {
                item { ShimmerText("正在载入会话…") }
            }
            items(items.size) { index -> TimelineMessageItem(items, agentId, agent, diffTarget, index) }
            // The thinking row shows only while busy and when nothing else signals progress. It is
            // hidden if the last item is still streaming or a permission prompt or question is
            // waiting.
            if (busy && items.lastOrNull()?.streaming != true && view?.permissionPrompt == null && view?.pendingQuestion == null) {
                item { ShimmerText("思考中") }
            }
            // The rate-limit banner follows the messages, and its actions are offered only with
            // write access.
            view?.rateLimit?.let { banner ->
                item {
                    RateLimitRecoveryBanner(
                        banner = banner,
                        agentId = agentId,
                        showActions = allowsWrites,
                        onAutoResume = { model.setRateLimitAutoResume(conversationId, true) },
                        onCancelWait = { model.cancelRateLimitWait(conversationId) },
                    )
                }
            }
            // Keyed by prompt id, so a new prompt gets fresh card state instead of inheriting the
            // previous card's.
            view?.permissionPrompt?.let { prompt ->
                item(key = "permission:${prompt.id}") {
                    // A chosen option is sent by its id; a reject without an option is sent as a
                    // cancellation with a null option id. Either answer also clears this
                    // conversation's attention toast.
                    PermissionCard(
                        prompt = prompt,
                        enabled = allowsWrites,
                        respond = { option, _ ->
                            model.respondPermission(conversationId, prompt.id, option.id)
                            answeredHere()
                        },
                        onReject = { option ->
                            model.respondPermission(conversationId, prompt.id, option?.id, cancelled = option == null)
                            answeredHere()
                        },
                    )
                }
            }
            // A pending question uses the same keyed pattern. Its answer content goes to the
            // model, then the toast is cleared.
            view?.pendingQuestion?.let { question ->
                item(key = "question:${question.id}") {
                    QuestionCard(question, enabled = allowsWrites) { content ->
                        model.respondQuestionContent(conversationId, question.id, content)
                        answeredHere()
                    }
                }
            }
        }

        // Queued inputs are listed in sortKey order below the scrolling list, so they stay
        // visible.
        view?.queued?.sortedBy { it.sortKey }?.forEach { input ->
            QueuedInputRow(input, allowsWrites) {
                // The cancel call carries the input's revision as well as its id. After it, the
                // text goes back into the composer, and the version bump makes the composer take
                // it even when the same text was seeded before.
                model.cancelQueuedInput(conversationId, input.id, input.revision)
                // The taken-back text returns to the composer.
                seedText.value = input.text
                seedVersion.intValue += 1
            }
        }
        // The task dock is drawn only for a non-empty plan.
        view?.planTasks?.takeIf { it.isNotEmpty() }?.let { tasks ->
            TaskDock(tasks, loading = busy, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        }
        // Shown only during a live turn; a missing view or value counts as false.
        if (isLive) SteeringHint(supportsSteering = view?.canSteer == true, checked = view?.steeringKnown == true)
        // The agents offered are the usable ones plus the current agent even when it is not
        // usable, matched ignoring case, so the current choice stays listed. Sending is enabled
        // only once the view exists.
        PromptBar(
            conversationId,
            seedText.value,
            seedVersion.intValue,
            {},
            agentId,
            agent,
            state.catalog?.agents.orEmpty().filter { it.usable || it.id.equals(agentId, ignoreCase = true) },
            allowsWrites,
            view?.sessionModes.orEmpty(),
            view?.currentModeId,
            view?.sessionConfig.orEmpty(),
            model.modelPrefs,
            busy,
            sendEnabled = view != null,
            onSend = ComposerSendAction(isLive, view, model, agentId, seedText, seedVersion),
            onStop = { model.cancel(conversationId) },
            onAgentChange = { nextAgentId, key, value ->
                // Another engine takes over through a handoff; this agent's model is a config option.
                if (nextAgentId.equals(agentId, ignoreCase = true)) {
                    // Picking the same agent (case ignored) turns the key and value into a session
                    // config change.
                    model.setSessionConfig(conversationId, key, value)
                } else {
                    // Picking a different agent opens a handoff with that agent preselected and a
                    // null second argument, then shows the handoff sheet.
                    model.openHandoff(conversationId)
                    model.selectHandoffTarget(nextAgentId, null)
                    showHandoff = true
                }
            },
            onModeChange = { model.setSessionMode(conversationId, it) },
            onOptionChange = { key, value -> model.setSessionConfig(conversationId, key, value) },
            onOpenFiles = if (workspaceId.isNotBlank()) ({ showFiles = true }) else null,
            onRefreshCatalog = { model.loadCatalogSilent() },
            slashCommands = slashCommands,
            fileTokens = fileTokens,
        )
    }

    // Each sheet below is shown while its flag is set, and its dismiss callback clears that flag.
    diffTarget.value?.let { change ->
        DiffListSheet(workspaceId, conversationId, model, { diffTarget.value = null }, focus = change)
    }
    if (showDiffs) DiffListSheet(workspaceId, conversationId, model, { showDiffs = false })
    if (showFiles) {
        // The file sheet's label is the workspace's catalog name, or a fixed label when the name
        // is missing or blank.
        val label = state.catalog?.workspaces?.firstOrNull { it.id == workspaceId }?.name?.ifBlank { null } ?: "项目文件"
        FileBrowserSheet(workspaceId, label, model, { showFiles = false })
    }
    // The drawer kind is handed to the session sheet, and dismissing it sets drawer back to null.
    drawer?.let { kind -> SessionInfoSheet(state, conversationId, model, kind) { drawer = null } }
    if (showHandoff) EngineHandoffSheet(state, agentId, model) { showHandoff = false }
    // The side chat receives the current timeline items.
    if (showSideChat) SideChatSheet(conversationId, items, model) { showSideChat = false }
}

/** An input waiting for the running turn; taking it back cancels it on the host. */
@Composable
private fun QueuedInputRow(input: QueuedInput, enabled: Boolean, onTakeBack: () -> Unit) {
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.card)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("排队中", color = colors.hold, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
        // Long inputs are cut to one line and end in an ellipsis.
        Text(input.text, modifier = Modifier.weight(1f), color = colors.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The take-back action exists only when enabled; TimelinePane passes its write-access flag
        // here.
        if (enabled) {
            Text("撤回", modifier = Modifier.clip(CircleShape).clickable(onClick = onTakeBack).padding(horizontal = 8.dp, vertical = 3.dp), color = colors.accent, fontSize = 12.5.sp)
        }
    }
}
