/*
 * Builds the screen for starting a new conversation. It picks the project, workspace and agent
 * from the catalog in UiState, using a chain of fallbacks for each. Local remembered state holds
 * the user's picks and the diff totals fetched for the current workspace. The header, starter
 * chips, project, host and worktree rows and the PromptBar all read that state. Sending goes
 * through model.createConversation. The project sheet, worktree dialog, diff sheet and file
 * browser are drawn after the main column and open only when the rows above set their boolean
 * flags.
 */
package dev.qualatia.companion.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Folder
import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.SessionConfigChoice
import dev.qualatia.companion.SessionConfigOption
import dev.qualatia.companion.SessionMode
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.Route
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.PlexMono
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.fallbackModelOptionForAgent

/**
 * Fixed starter chips. Tapping one copies its prompt into promptText and bumps promptChipClicks;
 * only label and prompt are read by this screen, and the first argument is passed positionally.
 */
private val newThreadSuggestions = listOf(
    NewThreadStarterChip(
        "arch",
        label = "梳理项目架构",
        prompt = "梳理当前项目的整体架构、目录结构与核心模块职责",
    ),
    NewThreadStarterChip(
        "bug",
        label = "排查近期改动",
        prompt = "检查当前工作区最近的代码改动，排查潜在问题并给出修复方案",
    ),
    NewThreadStarterChip(
        "test",
        label = "补充单元测试",
        prompt = "为当前工作区最近修改的核心逻辑补充单元测试并运行验证",
    ),
)

/**
 * Material3 opt-in is needed because ModalBottomSheet is used below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewThreadScreen(state: UiState, model: CompanionModel, notices: @Composable () -> Unit = {}) {
    val colors = QualatiaTheme.colors
    val focusManager = LocalFocusManager.current

    // System back always goes to the conversation list, however the screen was reached.
    BackHandler(enabled = true) {
        model.go(Route.Conversations)
    }

    // A null catalog turns into empty lists, so each selection chain below ends in null or its
    // hard-coded default instead of failing.
    val projects = state.catalog?.projects ?: emptyList()
    val workspaces = state.catalog?.workspaces ?: emptyList()
    val agentsAll = state.catalog?.agents ?: emptyList()

    // 1. 交互表单状态
    var selectedProjectId by remember(state.selectedProjectId) { mutableStateOf<String?>(state.selectedProjectId) }
    // Null means no local pick, and currentWorkspace then falls back to the first workspace of the
    // project. It is reset to null when a project is picked in the sheet.
    var selectedWorkspaceId by remember { mutableStateOf<String?>(null) }
    // Null defers to the agent of the first conversation, then to the first selectable agent.
    var selectedAgentId by remember { mutableStateOf<String?>(null) }
    // Default approval mode id, used until PromptBar reports a change through onModeChange.
    var selectedModeId by remember { mutableStateOf<String>("auto") }
    // Effort value sent with the new conversation. It overrides the value of whatever reasoning
    // option the agent provides.
    var selectedEffort by remember { mutableStateOf<String>("medium") }
    // Model picks keyed by agent id, so switching agents and back keeps each agent's own model.
    // For example, choosing a model for agent A and then moving to agent B leaves A's entry
    // untouched.
    var selectedModels by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // PromptBar toggles this through its visibility callback, which hides or shows the starter
    // chip row.
    var showPromptChips by remember { mutableStateOf(true) }
    var promptText by remember { mutableStateOf("") }
    // Incremented on every chip tap, so tapping the same chip twice still changes a value passed
    // to PromptBar even though promptText stays the same.
    var promptChipClicks by remember { mutableIntStateOf(0) }
    // Diff totals for the current workspace, filled by the LaunchedEffect below and shown in the
    // header capsule.
    var diffCount by remember { mutableIntStateOf(0) }
    var diffAdditions by remember { mutableLongStateOf(0L) }
    var diffDeletions by remember { mutableLongStateOf(0L) }

    // 弹窗状态管理
    var showProjectSheet by remember { mutableStateOf(false) }
    // Drives the worktree dropdown anchored to the branch row.
    var workspaceMenuExpanded by remember { mutableStateOf(false) }
    // Flag plus the two text fields of the new-worktree dialog. The fields are cleared each time
    // the dialog is opened from the menu.
    var showNewWorktreeDialog by remember { mutableStateOf(false) }
    var newWorktreeName by remember { mutableStateOf("") }
    var newWorktreeBranch by remember { mutableStateOf("") }
    // The diff sheet and file browser open only while a current workspace exists; see the checks
    // at the end of the function.
    var showDiffSheet by remember { mutableStateOf(false) }
    var showFileBrowser by remember { mutableStateOf(false) }

    // 2. 解析当前的选定项目、工作树、Agent
    val selectedProject = remember(projects, selectedProjectId, state.selectedProjectId) {
        // Selection order: the local pick, or the state's project when there is no local pick,
        // matched without regard to case. Then the first project whose path does not end in
        // "/.qualatia" or "/.dimo". Then any project. The result is null only when the list is empty.
        projects.firstOrNull { it.id.equals(selectedProjectId ?: state.selectedProjectId, ignoreCase = true) }
            ?: projects.firstOrNull { !it.path.endsWith("/.qualatia") && !it.path.endsWith("/.dimo") }
            ?: projects.firstOrNull()
    }

    // Project ids are compared case-insensitively, matching the rule used for selectedProject.
    val selectedProjectWorkspaces = remember(workspaces, selectedProject) {
        if (selectedProject == null) emptyList()
        else workspaces.filter { it.projectId.equals(selectedProject.id, ignoreCase = true) }
    }

    // Order: the local pick within the project, then the project's first workspace, then the first
    // workspace of the whole catalog. The last step means a project with no workspaces still shows
    // and sends to some other project's workspace.
    val currentWorkspace = remember(selectedProjectWorkspaces, workspaces, selectedWorkspaceId) {
        selectedProjectWorkspaces.firstOrNull { it.id == selectedWorkspaceId }
            ?: selectedProjectWorkspaces.firstOrNull()
            ?: workspaces.firstOrNull() // 兜底
    }

    // 仅保留可用的 Agent，如果全部不可用则回退显示全部
    val selectableAgents = remember(agentsAll) {
        // Only usable agents are offered. If none is usable, all agents are listed, so the picker
        // is never empty while the catalog has agents.
        val available = agentsAll.filter { it.usable }
        if (available.isEmpty()) agentsAll else available
    }

    // Keyed on the conversation list because the second fallback reads the agentId of its first
    // entry.
    val selectedAgent = remember(selectableAgents, selectedAgentId, state.conversations) {
        selectableAgents.firstOrNull { it.id == selectedAgentId }
            ?: selectableAgents.firstOrNull { it.id == state.conversations.firstOrNull()?.agentId }
            ?: selectableAgents.firstOrNull()
    }

    // Agent id used for sending, model lookup and the fallback model option. It falls back to
    // "claude_code" when no agent is available.
    val resolvedAgentId = selectedAgent?.id ?: "claude_code"
    val currentWorkspaceId = currentWorkspace?.id
    // Keyed on the workspace id, so a new fetch starts whenever the effective workspace changes.
    // The callback writes straight into the diff state. A failed result reads as an empty list,
    // giving zeros. For example, two diffs of +3/-1 and +5/-0 give count 2, additions 8 and
    // deletions 1.
    LaunchedEffect(currentWorkspaceId) {
        val workspaceId = currentWorkspace?.id
        if (workspaceId.isNullOrBlank()) {
            diffCount = 0
            diffAdditions = 0
            diffDeletions = 0
        } else {
            model.fetchWorkspaceDiff(workspaceId) { result ->
                val diffs = result.getOrNull().orEmpty()
                diffCount = diffs.size
                diffAdditions = diffs.sumOf { it.additions.toLong() }
                diffDeletions = diffs.sumOf { it.deletions.toLong() }
            }
        }
    }

    // 权限审批模式列表适配
    val sessionModes = remember(selectedAgent) {
        selectedAgent?.sessionModes?.takeIf { it.isNotEmpty() } ?: listOf(
            SessionMode("manual", "手动审批"),
            SessionMode("accept_edits", "自动接受编辑"),
            SessionMode("plan", "仅规划"),
            SessionMode("auto", "自动"),
            SessionMode("bypass", "完全访问"),
        )
    }

    // 模型选型列表适配
    val baseModelOption = remember(selectedAgent, resolvedAgentId) {
        // Only the agent's first model option is used. Its key becomes the map key for the model
        // value when sending.
        selectedAgent?.modelOptions?.firstOrNull() ?: fallbackModelOptionForAgent(resolvedAgentId)
    }

    // 思考强度 (Reasoning / Thinking effort) 选型
    val reasoningOption = remember(selectedAgent) {
        // Picks the first extra option whose category is "thought_level" or whose key mentions
        // effort, reasoning or thinking, compared in lowercase. Without a match, a built-in
        // low/medium/high option keyed "reasoning_effort" is used.
        selectedAgent?.otherOptions?.firstOrNull { option ->
            val key = option.key.lowercase()
            val category = option.category.lowercase()
            category == "thought_level" ||
                key.contains("effort") ||
                key.contains("reasoning") ||
                key.contains("thinking")
        } ?: SessionConfigOption(
            "reasoning_effort",
            "思考强度",
            "thought_level",
            "medium",
            listOf(
                SessionConfigChoice("low", "低"),
                SessionConfigChoice("medium", "中"),
                SessionConfigChoice("high", "高"),
            ),
        )
    }

    // Model value in order: this agent's stored pick, the option's current value, its first
    // choice, then "default". For example, an option with a blank value and choices [a, b]
    // resolves to "a" when nothing is stored.
    val selectedModelValue = selectedModels[resolvedAgentId]
        ?: baseModelOption.value.ifBlank { baseModelOption.choices.firstOrNull()?.value ?: "default" }
    val selectedReasoningEffort = selectedEffort
    // If the resolved value is not among the choices, such as a stored pick the catalog no longer
    // lists, a custom choice is put in front so the picker can still show the current value.
    val modelChoicesWithCustom = remember(baseModelOption, selectedModelValue) {
        if (baseModelOption.choices.any { it.value == selectedModelValue }) {
            baseModelOption.choices
        } else {
            listOf(CatalogAgent.makeCustomChoice(selectedModelValue)) + baseModelOption.choices
        }
    }
    // Two options go to PromptBar: the model option first, then the reasoning option carrying the
    // locally held effort in place of the agent's own value.
    val modelOptions = remember(baseModelOption, reasoningOption, selectedModelValue, selectedReasoningEffort) {
        listOf(
            baseModelOption.copy(
                value = selectedModelValue,
                choices = modelChoicesWithCustom
            ),
            reasoningOption.copy(
                value = selectedReasoningEffort
            )
        )
    }

    // 新会话所用的工作区 ID
    val safeSwitchWorkspaceId = currentWorkspace?.id
        ?.takeIf { it.isNotBlank() }
        ?: state.conversations
            .firstOrNull { it.workspaceId.isNotBlank() }
            ?.workspaceId

    // Host label comes from the profile whose hostId matches the selected host. A missing profile
    // or blank name shows the fixed desktop label.
    val hostName = state.profiles
        .firstOrNull { it.hostId == state.selectedHostId }
        ?.name
        ?.takeIf { it.isNotBlank() }
        ?: "Dimo 桌面端"
    // Branch label shown in the worktree row: branch, then workspace name, then "main" when there
    // is no workspace.
    val displayBranch = currentWorkspace
        ?.branch
        ?.takeIf { it.isNotBlank() }
        ?: currentWorkspace?.name?.takeIf { it.isNotBlank() }
        ?: "main"

    // imePadding lifts the bottom input above the soft keyboard. The weighted middle column takes
    // whatever height is left.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding()
            .imePadding()
    ) {
        // ── 顶部导航及工具栏 ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Same destination as system back.
            FloatingCircleBackButton({ model.go(Route.Conversations) })
            Text(
                text = "新建会话",
                color = colors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // Weighted spacer pushes the tools capsule to the end of the row.
            Spacer(modifier = Modifier.weight(1f))

            // 工作区双工具开关胶囊 (文件变动)
            WorkspaceDualToolsCapsule(
                diffCount,
                diffAdditions,
                diffDeletions,
                currentWorkspace != null,
                { showDiffSheet = true },
                { showFileBrowser = true }
            )
        }
        // Caller-supplied slot rendered between the header and the content; it is empty by
        // default.
        notices()

        // ── 中心内容 ──
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { focusManager.clearFocus() }
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Rounded tile with a soft shadow holding the brand mark. Clipping after the shadow
            // keeps the card background inside the rounded shape.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .shadow(
                        8.dp,
                        RoundedCornerShape(14.dp),
                        ambientColor = Color.Black.copy(alpha = 0.08f),
                        spotColor = Color.Black.copy(alpha = 0.12f),
                    )
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card),
                contentAlignment = Alignment.Center,
            ) {
                BrandMark(40.dp)
            }
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = "有什么可以帮你？",
                color = colors.textPrimary,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }

        // 示例提示词
        if (showPromptChips) {
            // Horizontal scroll keeps all chips on one line instead of wrapping on narrow screens.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                newThreadSuggestions.forEach { suggestion ->
                    Text(
                        suggestion.label,
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(colors.card)
                            .border(0.6.dp, colors.stroke, CircleShape)
                            .clickable {
                                // Replaces any text already typed instead of appending to it.
                                promptText = suggestion.prompt
                                promptChipClicks += 1
                            }
                            .padding(horizontal = 13.dp, vertical = 7.5.dp),
                    )
                }
            }
        }

        // ── 底部设置与输入面板 ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, end = 18.dp, top = 6.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 底部项目控制标签行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Project row. Clearing focus first dismisses the keyboard before the bottom sheet
                // opens.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            focusManager.clearFocus()
                            showProjectSheet = true
                        }
                        .padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Folder, null, Modifier.size(14.dp), colors.textSecondary)
                    Text(
                        selectedProject?.name ?: "选择项目",
                        color = colors.textSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(14.dp), colors.textTertiary)
                }

                // Host row, which hands off to the model's desktop-connect flow instead of opening
                // a picker here.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            focusManager.clearFocus()
                            model.openDesktopConnect()
                        }
                        .padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Computer, null, Modifier.size(14.dp), colors.textSecondary)
                    Text(
                        hostName,
                        color = colors.textSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(14.dp), colors.textTertiary)
                }
            }

            // 检出与工作树选择行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Static label; it has no click handler.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Folder, null, Modifier.size(14.dp), colors.textSecondary)
                    Text(
                        "当前检出",
                        color = colors.textSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                // The Box anchors the dropdown menu to the branch row.
                Box {
                    // Clicks are disabled while no project exists, so the menu cannot open with
                    // nothing to list.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = selectedProject != null) {
                                focusManager.clearFocus()
                                workspaceMenuExpanded = true
                            }
                            .padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.AccountTree, null, Modifier.size(14.dp), colors.textSecondary)
                        Text(
                            displayBranch,
                            color = colors.textSecondary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(14.dp), colors.textTertiary)
                    }

                    // Lists only the selected project's workspaces. When currentWorkspace came
                    // from the catalog-wide fallback, no item is marked selected.
                    QualatiaDropdownMenu(workspaceMenuExpanded, { workspaceMenuExpanded = false }) {
                        selectedProjectWorkspaces.forEach { workspace ->
                            val label = workspace.branch.ifBlank { workspace.name.ifBlank { "默认工作区" } }
                            QualatiaDropdownMenuItem(
                                label,
                                {
                                    workspaceMenuExpanded = false
                                    // Stores the id. currentWorkspace recomputes from it, which
                                    // also restarts the diff fetch.
                                    selectedWorkspaceId = workspace.id
                                },
                                icon = Icons.Rounded.AccountTree,
                                selected = workspace.id == currentWorkspace?.id,
                            )
                        }
                        // The create entry appears only when a project exists and the connection
                        // allows writes.
                        if (selectedProject != null && state.connection.allowsWrites) {
                            // Divider only when workspace items sit above it.
                            if (selectedProjectWorkspaces.isNotEmpty()) {
                                QualatiaDropdownDivider()
                            }
                            QualatiaDropdownMenuItem(
                                "新建工作树…",
                                {
                                    workspaceMenuExpanded = false
                                    // Clears the fields so each dialog opening starts empty.
                                    newWorktreeName = ""
                                    newWorktreeBranch = ""
                                    showNewWorktreeDialog = true
                                },
                                icon = Icons.Rounded.Add,
                            )
                        }
                    }
                }
            }
        }

        val activeMode = selectedModeId
        // Sending needs write access and a non-blank workspace id. The id may come from the first
        // conversation that has one when there is no current workspace.
        val canSend = state.connection.allowsWrites && !safeSwitchWorkspaceId.isNullOrBlank()
        // selectedModeId and selectedEffort are not keys, but they are delegated state, so the
        // lambda reads their values at send time. The title is the first 36 characters of the
        // text; a shorter prompt is used whole. A null workspace id makes the send do nothing.
        val onSend = remember(
            safeSwitchWorkspaceId,
            model,
            resolvedAgentId,
            baseModelOption,
            selectedModelValue,
            reasoningOption,
        ) {
            { text: String ->
                if (safeSwitchWorkspaceId != null) {
                    // Model and effort are sent as a map keyed by each option's own key.
                    model.createConversation(
                        safeSwitchWorkspaceId,
                        resolvedAgentId,
                        text.take(36),
                        text,
                        selectedModeId,
                        mapOf(
                            baseModelOption.key to selectedModelValue,
                            reasoningOption.key to selectedEffort,
                        ),
                    )
                }
            }
        }

        // Arguments are positional up to sendEnabled. Chip clicks and the visibility callback tie
        // the chip row to the bar. The callbacks below write back into the local form state.
        PromptBar(
            "new_thread",
            promptText,
            promptChipClicks,
            { visible: Boolean -> showPromptChips = visible },
            resolvedAgentId,
            selectedAgent,
            selectableAgents,
            true,
            sessionModes,
            activeMode,
            modelOptions,
            model.modelPrefs,
            false,
            sendEnabled = canSend,
            onSend = onSend,
            onStop = {},
            onAgentChange = { nextAgentId: String, _: String, modelValue: String ->
                selectedAgentId = nextAgentId
                if (modelValue.isNotBlank()) {
                    // Records the model only when the callback supplies a non-blank value;
                    // otherwise the agent's earlier pick stays.
                    selectedModels = selectedModels + (nextAgentId to modelValue)
                }
            },
            onModeChange = { modeId: String -> selectedModeId = modeId },
            onOptionChange = { key: String, value: String ->
                if (key == baseModelOption.key || key.lowercase().contains("model")) {
                    // A change to the model option, or any key containing "model", is stored for
                    // the current agent. Every other key is treated as the effort.
                    selectedModels = selectedModels + (resolvedAgentId to value)
                } else {
                    selectedEffort = value
                }
            },
            onOpenFiles = if (currentWorkspace != null) {
                { showFileBrowser = true }
            } else {
                // Null leaves PromptBar without a files action when there is no workspace.
                null
            },
            onRefreshCatalog = { model.loadCatalogSilent() },
        )
    }

    // 切换项目 Sheet 面板
    if (showProjectSheet) {
        // The sheet stays composed while showProjectSheet is true and closes on dismiss or on
        // selection.
        ModalBottomSheet(
            onDismissRequest = { showProjectSheet = false },
            containerColor = colors.bgElevated,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "选择项目",
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                    color = colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The selected row is matched case-insensitively, using the same id rule as
                // selectedProject.
                projects.forEach { project ->
                    val selected = project.id.equals(selectedProject?.id, ignoreCase = true)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) colors.accent.copy(alpha = 0.12f) else colors.bg)
                            .clickable {
                                // Order: close the sheet, store the id and clear the workspace
                                // pick so the new project's first workspace is used, then tell the
                                // model.
                                showProjectSheet = false
                                selectedProjectId = project.id
                                selectedWorkspaceId = null
                                model.selectProjectInPlace(project.id)
                            }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Rounded.Folder,
                            null,
                            Modifier.size(18.dp),
                            if (selected) colors.accent else colors.textSecondary
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                project.name,
                                color = colors.textPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            // The path line is omitted for blank paths.
                            if (project.path.isNotBlank()) {
                                Text(
                                    project.path,
                                    color = colors.textTertiary,
                                    fontSize = 11.sp,
                                    fontFamily = PlexMono,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        if (selected) {
                            Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), colors.accent)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }

    // Also gated on a project, which lets selectedProject be smart-cast for the create call.
    // Confirm sends the trimmed name and turns a blank branch into null. It closes the dialog
    // right away, and the callback selects the new workspace id when the model returns it.
    if (showNewWorktreeDialog && selectedProject != null) {
        AlertDialog(
            onDismissRequest = { showNewWorktreeDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.createWorkspace(
                            selectedProject.id,
                            newWorktreeName.trim(),
                            newWorktreeBranch.trim().ifBlank { null },
                        ) { workspaceId ->
                            selectedWorkspaceId = workspaceId
                        }
                        showNewWorktreeDialog = false
                    },
                ) {
                    Text("创建")
                }
            },
            dismissButton = {
                TextButton(onClick = { showNewWorktreeDialog = false }) {
                    Text("取消")
                }
            },
            title = { Text("新建工作树") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = newWorktreeName,
                        onValueChange = { newWorktreeName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("工作树名称") },
                        placeholder = { Text("feature-x") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = newWorktreeBranch,
                        onValueChange = { newWorktreeBranch = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("分支名称") },
                        placeholder = { Text("feature/x") },
                        singleLine = true,
                    )
                }
            },
        )
    }

    // Gated on currentWorkspace, so a stale flag draws nothing when no workspace exists.
    if (showDiffSheet && currentWorkspace != null) {
        DiffListSheet(currentWorkspace.id, "", model, { showDiffSheet = false })
    }

    if (showFileBrowser && currentWorkspace != null) {
        // Title order: selected project name, then workspace name, then the fixed label.
        val projectName = selectedProject?.name ?: currentWorkspace.name.ifBlank { "项目文件" }
        FileBrowserSheet(currentWorkspace.id, projectName, model, { showFileBrowser = false })
    }
}
