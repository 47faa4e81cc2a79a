/*
 * Collects the inputs for a new conversation (an optional title, one ready agent, that agent's
 * mode and session-config choices, and a workspace) and hands them to the model. Local selections
 * are remembered state seeded once from the catalog in UiState. Lookups such as the chosen
 * project, agent and project workspaces are recomputed on every recomposition. canCreate gates the
 * sheet's confirm button. The create lambda either calls createWorkspace and creates the
 * conversation in its callback, or calls createConversation straight away. The smaller composables
 * below (picker row, agent rail item, pill, text field, list row) are the building blocks of that
 * form.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import dev.qualatia.companion.CatalogAgent
import dev.qualatia.companion.agentAvailabilityLabel
import dev.qualatia.companion.agentDisplayName
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.timeline.DraggableSheet

/**
 * 新建会话 sheet：选择 Agent、会话配置与工作区。
 */
@Composable
fun NewConversationSheet(
    state: UiState,
    model: CompanionModel,
    selectedProjectId: String? = null,
    onDismiss: () -> Unit,
) {
    val c = QualatiaTheme.colors
    // With no catalog every list is empty. No agent can then be chosen, agentId stays blank and
    // canCreate is false.
    val catalog = state.catalog
    val projects = catalog?.projects ?: emptyList()
    val agents = catalog?.agents ?: emptyList()
    // Only ready agents are listed or selectable. The agent lookup below also searches this list,
    // so an id outside it resolves to null.
    val readyAgents = agents.filter { it.ready }
    val workspaces = catalog?.workspaces ?: emptyList()

    // Seeded from the explicit argument, then the UI state's selection, then blank. remember has
    // no keys, so later changes to either source do not reseed while the sheet stays composed.
    var projectId by remember { mutableStateOf(selectedProjectId ?: state.selectedProjectId ?: "") }
    var modeNew by remember { mutableStateOf(false) }
    // Starts on the first workspace of the seeded project, or blank if there is none, which keeps
    // canCreate false in existing-workspace mode.
    var workspaceId by remember { mutableStateOf(workspaces.firstOrNull { it.projectId == (selectedProjectId ?: state.selectedProjectId ?: "") }?.id ?: "") }
    // Prefers the first usable ready agent and falls back to the first ready one, so a non-usable
    // agent can be preselected but not used to create.
    var agentId by remember { mutableStateOf(readyAgents.firstOrNull { it.usable }?.id ?: readyAgents.firstOrNull()?.id ?: "") }
    var title by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    // Pre-fills the new-worktree branch with the branch of the seeded project's first workspace,
    // using the same project lookup as workspaceId.
    var newBranch by remember {
        val targetProjectId = selectedProjectId ?: state.selectedProjectId ?: ""
        mutableStateOf(workspaces.firstOrNull { it.projectId == targetProjectId }?.branch ?: "")
    }
    // Kept apart from openPicker because openPicker is keyed on agentId and is cleared on every
    // agent switch.
    var projectOpen by remember { mutableStateOf(false) }

    val projectWorkspaces = workspaces.filter { it.projectId == projectId }
    val project = projects.firstOrNull { it.id == projectId }
    val agent = readyAgents.firstOrNull { it.id == agentId }
    val workspace = projectWorkspaces.firstOrNull { it.id == workspaceId }

    // Per-agent defaults, reset whenever the selected agent changes.
    var modeId by remember(agentId) { mutableStateOf(agent?.currentModeId ?: "") }
    // Starts from the agent's current option values, with later duplicate keys winning in
    // associate. Keyed on agentId, so picking another agent drops all edits made for the previous
    // one.
    var configValues by remember(agentId) {
        mutableStateOf(agent?.sessionConfig.orEmpty().associate { it.key to it.value })
    }
    // Holds "mode" or a session-config key, which identifies the one picker popup that is open.
    // null means none is open.
    var openPicker by remember(agentId) { mutableStateOf<String?>(null) }

    val canCreate = canCreate(state, modeNew, workspaceId, agentId, projectId, agent?.usable == true)

    val create: () -> Unit = create@{
        // A blank mode is sent as null rather than an empty id.
        val finalModeId = modeId.ifBlank { null }
        if (modeNew) {
            // Repeats a canCreate condition so the new-worktree path never calls createWorkspace
            // without a project.
            if (projectId.isBlank()) return@create
            // Blank worktree fields fall back to the default name "workspace" and to a null
            // branch.
            val name = newName.ifBlank { "workspace" }
            val branch = newBranch.ifBlank { null }
            // The conversation is created only inside the callback, with the id of the new
            // workspace. onDismiss below runs as soon as createWorkspace returns, without waiting
            // for that callback.
            model.createWorkspace(projectId, name, branch) { wsId ->
                model.createConversation(wsId, agentId, title, "", finalModeId, configValues)
            }
        } else {
            model.createConversation(workspaceId, agentId, title, "", finalModeId, configValues)
        }
        onDismiss()
    }

    // Confirm stays disabled until canCreate holds; tapping it runs create, which also closes the
    // sheet.
    DraggableSheet(
        title = "新建会话",
        onDismiss = onDismiss,
        confirmText = "完成",
        confirmEnabled = canCreate,
        onConfirm = create,
    ) {
                // An empty title is passed to createConversation as-is.
                FieldLabel("会话名称（可选）")
                SurfaceCard {
                    TextField(title, { title = it }, "")
                }

                Spacer(Modifier.height(18.dp))
                FieldLabel("Agent")
                SurfaceCard {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 8.dp, vertical = 10.dp),
                    ) {
                        // Tapping an item changes agentId, which resets modeId, configValues and
                        // openPicker through their remember keys.
                        readyAgents.forEach { a ->
                            AgentRailItem(a, a.id == agentId) { agentId = a.id }
                        }
                    }
                }

                // Session configuration: the agent's mode plus its session config options,
                // each shown as a row that opens a small picker.
                if (agent != null && (agent.sessionModes.isNotEmpty() || agent.sessionConfig.isNotEmpty())) {
                    Spacer(Modifier.height(18.dp))
                    FieldLabel("会话配置")
                    SurfaceCard {
                        if (agent.sessionModes.isNotEmpty()) {
                            // The shown value falls back from the mode's label, to its id when the
                            // label is blank, to the raw modeId when no mode matches. For example,
                            // modes [(plan, "")] with modeId "plan" shows "plan". Destructuring
                            // (id, label) and mapping to label to id produces the (label, id)
                            // pairs ConfigPickerRow expects.
                            ConfigPickerRow(
                                label = "模式",
                                value = agent.sessionModes.find { it.id == modeId }?.label?.ifBlank { null } ?: agent.sessionModes.find { it.id == modeId }?.id ?: modeId,
                                open = openPicker == "mode",
                                choices = agent.sessionModes.map { (id, label) -> label to id },
                                selectedId = modeId,
                                onToggle = { openPicker = if (openPicker == "mode") null else "mode" },
                                onDismiss = { openPicker = null },
                                onSelect = { modeId = it; openPicker = null },
                            )
                        }
                        // Each option's shown value is found by matching configValues[key] against
                        // its choice values, with the same label, value and raw-string fallback as
                        // the mode row.
                        agent.sessionConfig.forEach { opt ->
                            val selected = opt.choices.firstOrNull { it.value == configValues[opt.key] }
                            // onSelect assigns a new map built with +, so the state write is seen
                            // and the row recomposes. Selecting also closes the popup.
                            ConfigPickerRow(
                                label = opt.label,
                                value = selected?.label?.ifBlank { null } ?: selected?.value ?: configValues[opt.key].orEmpty(),
                                open = openPicker == opt.key,
                                choices = opt.choices.map { (id, label) -> label to id },
                                selectedId = configValues[opt.key].orEmpty(),
                                onToggle = { openPicker = if (openPicker == opt.key) null else opt.key },
                                onDismiss = { openPicker = null },
                                onSelect = { id ->
                                    configValues = configValues + (opt.key to id)
                                    openPicker = null
                                },
                            )
                        }
                    }
                }

                Spacer(Modifier.height(18.dp))
                FieldLabel("工作区")
                SurfaceCard {
                    // The project picker appears only with two or more projects. Choosing a
                    // project clears workspaceId so a workspace from the old project cannot stay
                    // selected, and re-seeds the branch from the new project.
                    if (projects.size > 1) {
                        ConfigPickerRow(
                            label = "项目",
                            value = project?.name ?: "请选择项目",
                            open = projectOpen,
                            choices = projects.map { it.name to it.id },
                            selectedId = projectId,
                            onToggle = { projectOpen = !projectOpen },
                            onDismiss = { projectOpen = false },
                            onSelect = { id ->
                                projectId = id
                                projectOpen = false
                                workspaceId = ""
                                newBranch = workspaces.firstOrNull { it.projectId == id }?.branch ?: ""
                            },
                        )
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The two pills are mutually exclusive views of the single modeNew flag.
                        ModePill("已有工作区", !modeNew, Modifier.weight(1f)) { modeNew = false }
                        ModePill("新建 worktree", modeNew, Modifier.weight(1f)) { modeNew = true }
                    }
                    // Lists only the current project's workspaces when a picker exists, otherwise
                    // every workspace. A tap sets projectId from the workspace as well, which is
                    // how a project gets chosen when the picker is hidden. Each row's title is
                    // "branch ：name" or just the name.
                    if (!modeNew) {
                        (if (projects.size > 1) projectWorkspaces else workspaces).forEach { w ->
                            SelectItem(
                                w.branch?.let { "$it ：${w.name}" } ?: w.name,
                                w.id == workspaceId,
                                w.branch?.let { "基于 $it" } ?: w.name,
                            ) { workspaceId = w.id; projectId = w.projectId }
                        }
                    } else {
                        // Inline new worktree
                        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                            // Blank values typed here are replaced in create with a default name
                            // and a null branch.
                            Text("Worktree", color = c.textTertiary, fontSize = 11.sp)
                            TextField(newName, { newName = it }, "my-qualatia-worktree")
                            TextField(newBranch, { newBranch = it }, "branch")
                        }
                    }
                }

    }
}

/** Agent avatar in the horizontal picker rail, with an availability dot. */
@Composable
internal fun AgentRailItem(agent: CatalogAgent, selected: Boolean, onClick: () -> Unit) {
    val c = QualatiaTheme.colors
    // A null label means no dot. One label maps to the pass color, four in-progress or setup
    // labels map to hold, and any other non-null label maps to danger.
    val dot: Color? = when (agentAvailabilityLabel(agent.lifecycle, agent.authentication)) {
        null -> null
        "可用" -> c.pass
        "处理中", "未登录", "需配置", "状态未知" -> c.hold
        else -> c.danger
    }
    Column(
        modifier = Modifier
            .width(64.dp)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The outer 48dp box matches the avatar circle so the dot can sit at its bottom-end
        // corner.
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (selected) c.accent.copy(alpha = 0.16f) else c.sheet)
                    .border(
                        if (selected) 2.dp else 0.dp,
                        if (selected) c.accent else c.stroke,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                AgentAvatar(agent.id, 26.dp, agent.iconSvg, agent.displayName)
            }
            if (dot != null) {
                // The 2dp card-colored ring around the dot sets it apart from the avatar circle
                // beneath it.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(12.dp)
                        .border(2.dp, c.card, CircleShape)
                        .clip(CircleShape)
                        .background(dot),
                )
            }
        }
        // Single line with ellipsis, since each item is fixed at 64dp wide.
        Text(
            agentDisplayName(agent.id, agent.displayName),
            color = if (selected) c.textPrimary else c.textSecondary,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A label / value row; tapping the value opens a popup list of [choices]
 * given as (label, id) pairs.
 */
@Composable
internal fun ConfigPickerRow(
    label: String,
    value: String,
    open: Boolean,
    choices: List<Pair<String, String>>,
    selectedId: String,
    enabled: Boolean = true,
    onToggle: () -> Unit,
    onDismiss: () -> Unit = onToggle,
    onSelect: (String) -> Unit,
) {
    // The open flag lives with the caller; this row only reports toggle, dismiss and select.
    // onDismiss defaults to onToggle, which closes the popup when the caller flips a flag.
    val c = QualatiaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = c.textTertiary, fontSize = 13.sp)
        // The Box wraps only the value text, so the popup is positioned against that text.
        Box {
            // The value is tappable only when enabled and there is at least one choice. The popup
            // is likewise skipped for an empty choice list even when open is true.
            Text(
                value,
                color = if (open) c.accent else c.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(ShapeRow)
                    .clickable(
                        enabled = enabled && choices.isNotEmpty(),
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onToggle,
                    )
                    .padding(horizontal = 6.dp, vertical = 4.dp),
            )
            if (open && choices.isNotEmpty()) {
                // A focusable popup receives outside taps and back presses as onDismissRequest.
                // With clipping disabled it may extend past the window edges.
                Popup(
                    popupPositionProvider = LeftOfAnchorProvider(),
                    onDismissRequest = onDismiss,
                    properties = PopupProperties(focusable = true, clippingEnabled = false),
                ) {
                    // Width is held between 128dp and 220dp. Height is capped at 280dp, and longer
                    // lists scroll.
                    Column(
                        Modifier
                            .widthIn(min = 128.dp, max = 220.dp)
                            .heightIn(max = 280.dp)
                            .shadow(
                                16.dp,
                                ShapeRow,
                                ambientColor = c.textPrimary.copy(alpha = 0.14f),
                                spotColor = c.textPrimary.copy(alpha = 0.18f),
                            )
                            .clip(ShapeRow)
                            .background(c.card)
                            .verticalScroll(rememberScrollState())
                            .padding(vertical = 6.dp),
                    ) {
                        // Picking a row only calls onSelect; closing the popup is left to the
                        // caller, as both callers in this file do.
                        choices.forEach { (choiceLabel, choiceId) ->
                            val isSelected = choiceId == selectedId
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelect(choiceId) }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    choiceLabel,
                                    Modifier.weight(1f),
                                    color = c.textPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                )
                                if (isSelected) {
                                    Icon(Icons.Rounded.Check, null, Modifier.size(16.dp), tint = c.accent)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Every condition must hold: the connection allows writes, an agent and a project are set, the
 * agent is usable, and either new-worktree mode is on or a workspace is chosen. A project is
 * required in both modes, but a workspace only in existing mode.
 */
private fun canCreate(
    state: UiState,
    modeNew: Boolean,
    workspaceId: String,
    agentId: String,
    projectId: String,
    usable: Boolean,
): Boolean =
    state.connection.allowsWrites &&
        agentId.isNotBlank() &&
        projectId.isNotBlank() &&
        usable &&
        (modeNew || workspaceId.isNotBlank())

/** A small uppercase field label above a grouped input section. */
@Composable
private fun FieldLabel(text: String) {
    // uppercase changes only cased scripts, so labels in other scripts are shown unchanged.
    val c = QualatiaTheme.colors
    Text(
        text = text.uppercase(),
        color = c.textTertiary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.6.sp,
        modifier = Modifier.padding(start = 2.dp, bottom = 8.dp),
    )
}

/** A segmented-style pill; filled with the accent color when selected. */
@Composable
internal fun ModePill(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clip comes before background and clickable so both the fill and the press feedback follow
    // the row shape.
    val c = QualatiaTheme.colors
    Text(
        text,
        modifier = modifier
            .clip(ShapeRow)
            .background(if (selected) c.accent else c.sheet)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        color = if (selected) c.onAccent else c.textPrimary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}

/** Single-line borderless text input with a placeholder shown while empty. */
@Composable
internal fun TextField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // The placeholder is drawn beneath the input in the same Box and only while the value is
    // empty. Both texts use 15sp, so the placeholder lines up with typed text.
    val c = QualatiaTheme.colors
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        if (value.isEmpty()) {
            Text(placeholder, color = c.textTertiary, fontSize = 15.sp)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = c.textPrimary, fontSize = 15.sp),
            singleLine = true,
            cursorBrush = SolidColor(c.accent),
        )
    }
}

/** A tappable list row with a title and an optional subtitle. */
@Composable
internal fun SelectItem(title: String, selected: Boolean, subtitle: String?, onClick: () -> Unit) {
    // Selection is shown only through the title's color and weight. A null or blank subtitle is
    // not drawn.
    val c = QualatiaTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            title,
            color = if (selected) c.accent else c.textPrimary,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        )
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, color = c.textTertiary, fontSize = 12.sp)
        }
    }
}
