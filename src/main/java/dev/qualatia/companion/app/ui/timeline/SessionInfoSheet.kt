/*
 * Builds the scrollable sheet for one conversation, looked up by id in UiState, in one of two
 * layouts chosen by SessionDrawerKind. The Info layout shows an editable title, a status chip with
 * a picker, the project with a path that reveals on tap, the workspace with a branch picker, and
 * the change counts, then stops. The AgentOptions layout shows the project and a branch picker,
 * followed by the session config options: model choices, then reasoning effort choices, then any
 * other options. Edits go to CompanionModel through renameConversation, setConversationStatus,
 * preferWorkspace and setSessionConfig, and the sheet redraws from the UiState that comes back.
 * The open or closed state of each picker is held in remembered state in SessionDrawerBody and
 * passed down as flags and toggles.
 */
package dev.qualatia.companion.app.ui.timeline

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.rounded.CallSplit
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Folder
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.SessionConfigOption
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.catalogAgent
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono
import dev.qualatia.companion.effortShort
import dev.qualatia.companion.isEffortOption
import dev.qualatia.companion.isModelOption
import dev.qualatia.companion.optionPriority

/**
 * CardShape rounds the full-width cards and lists, and ChipShape rounds the smaller pieces such as
 * the title field, the save button and the status chips.
 */
private val CardShape = RoundedCornerShape(14.dp)
private val ChipShape = RoundedCornerShape(10.dp)

/**
 * Public entry point. It wraps the body in a DraggableSheet whose title depends on kind, and kind
 * defaults to Info when the caller does not pass it.
 */
@Composable
fun SessionInfoSheet(
    state: UiState,
    conversationId: String,
    model: CompanionModel,
    kind: SessionDrawerKind = SessionDrawerKind.Info,
    onDismiss: () -> Unit,
) {
    DraggableSheet(
        title = if (kind == SessionDrawerKind.AgentOptions) "智能体选项" else "会话",
        onDismiss = onDismiss,
    ) {
        SessionDrawerBody(
            state = state,
            conversationId = conversationId,
            model = model,
            kind = kind,
        )
    }
}

@Composable
private fun SessionDrawerBody(
    state: UiState,
    conversationId: String,
    model: CompanionModel,
    kind: SessionDrawerKind,
) {
    val t = QualatiaTheme.colors
    // The summary comes from the conversation list. The timeline is used only when the loaded one
    // belongs to this conversation, so a timeline left over from another conversation never
    // supplies title, stats or config here.
    val summary = state.conversations.firstOrNull { it.id == conversationId }
    val timeline = state.timeline?.takeIf { it.conversationId == conversationId }
    val catalog = state.catalog
    // The workspace id is taken from the summary first and from the timeline otherwise.
    val workspace = catalog?.workspaces?.firstOrNull {
        it.id == (summary?.workspaceId ?: timeline?.workspaceId)
    }
    // The project is resolved through the workspace's projectId. If no project matches, it falls
    // back to the currently selected project.
    val project = catalog?.projects?.firstOrNull {
        it.id == workspace?.projectId
    } ?: catalog?.projects?.firstOrNull { it.id == state.selectedProjectId }

    // This is shared by both layouts and toggled by the workspace card. Choosing a branch sets it
    // back to false.
    var workspacePicker by remember { mutableStateOf(false) }
    val agentId = summary?.agentId ?: timeline?.agentId.orEmpty()
    catalogAgent(state, agentId)
    val sessionConfig = timeline?.sessionConfig.orEmpty()
    // These are the sibling workspaces that the branch picker offers. They are filtered by the
    // workspace's project, or by the resolved project when no workspace was found.
    val projectWorkspaces = catalog
        ?.workspaces
        ?.filter { it.projectId == (workspace?.projectId ?: project?.id) }
        .orEmpty()
    // A blank branch or a missing workspace shows the dash placeholder instead of an empty
    // subtitle.
    val workspaceDisplay = workspace?.branch?.takeIf { it.isNotBlank() } ?: "—"
    // The title is the last segment of the project path, and trailing slashes are trimmed first.
    // For example, "/src/app/" becomes "/src/app" and then "app". The workspace name and then the
    // dash are used only when the path is null.
    val workspaceTitle = project?.path?.trimEnd('/')?.substringAfterLast('/')
        ?: workspace?.name
        ?: "—"

    if (kind == SessionDrawerKind.Info) {
        // These flags are remembered inside the Info branch, so they keep their value only while
        // that branch stays composed.
        var statusPicker by remember { mutableStateOf(false) }
        var projectExpanded by remember { mutableStateOf(false) }
        val title = timeline?.title ?: summary?.title.orEmpty()
        // Writes are blocked by readOnly whenever the connection does not allow writes. TitleBlock
        // then hides its save button.
        TitleBlock(
            conversationId = conversationId,
            title = title,
            readOnly = !state.connection.allowsWrites,
            model = model,
        )
        Spacer(Modifier.height(16.dp))
        StatusBlock(
            conversationId = conversationId,
            current = summary?.status.orEmpty(),
            readOnly = !state.connection.allowsWrites,
            model = model,
            expanded = statusPicker,
            onToggle = { statusPicker = !statusPicker },
        )
        Spacer(Modifier.height(20.dp))
        SectionLabel("项目")
        // The project card has no subtitle here, and tapping it toggles the path card below it.
        ProjectCard(title = project?.name ?: "—", subtitle = "", locked = true) {
            projectExpanded = !projectExpanded
        }
        // The path card appears only when the card is expanded and the path is non-blank. An
        // expanded card with no path shows nothing extra.
        if (projectExpanded) {
            val path = project?.path
            if (!path.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                PathCard(path = path)
            }
        }
        Spacer(Modifier.height(12.dp))
        SectionLabel("工作区")
        WorkspaceCard(
            title = workspaceTitle,
            subtitle = workspaceDisplay,
            expandable = true,
            onClick = { workspacePicker = !workspacePicker },
            expanded = workspacePicker,
        )
        if (workspacePicker) {
            Spacer(Modifier.height(8.dp))
            // The picker closes before the model is asked to prefer the chosen workspace. The new
            // branch shows once the state updates.
            BranchPicker(
                workspaces = projectWorkspaces,
                selectedId = workspace?.id.orEmpty(),
                onSelect = {
                    workspacePicker = false
                    model.preferWorkspace(conversationId, it.id)
                },
            )
        }
        Spacer(Modifier.height(16.dp))
        // A missing timeline counts as zero additions and zero deletions.
        val additions = timeline?.additions ?: 0L
        val deletions = timeline?.deletions ?: 0L
        SectionLabel("工作区更改")
        InfoCard {
            // Counts are shown when either one is non-zero. For example, 12 and 0 gives "+12  −0".
            // When both are zero, the timeline's fileChangeLabel is shown, or the no-stats text if
            // there is none.
            Text(
                text = if (additions != 0L || deletions != 0L) "+$additions  −$deletions"
                else timeline?.fileChangeLabel ?: "没有统计",
                color = t.textPrimary,
                fontSize = 15.sp,
            )
        }
        // Returning here ends the Info layout, so the session config sections below are drawn only
        // for the other kinds.
        return
    }

    if (kind == SessionDrawerKind.AgentOptions) {
        SectionLabel("工作区")
        // In this layout the project card cannot be clicked and shows the full path as its
        // subtitle.
        ProjectCard(
            title = project?.name ?: "—",
            subtitle = project?.path ?: "",
            locked = true,
            onClick = null,
        )
        Spacer(Modifier.height(8.dp))
        // The branch card becomes clickable and shows a chevron only when the project has sibling
        // workspaces to choose from.
        WorkspaceCard(
            title = "分支",
            subtitle = workspaceDisplay,
            expandable = projectWorkspaces.isNotEmpty(),
            onClick = { workspacePicker = !workspacePicker },
            compact = true,
            expanded = workspacePicker,
        )
        if (workspacePicker) {
            Spacer(Modifier.height(8.dp))
            BranchPicker(
                workspaces = projectWorkspaces,
                selectedId = workspace?.id.orEmpty(),
                onSelect = {
                    workspacePicker = false
                    model.preferWorkspace(conversationId, it.id)
                },
            )
        }
    }

    // Session config is split three ways, and each group is sorted by optionPriority. An option
    // that matches both predicates lands in both the model and effort lists and never in extras.
    val explicit = sessionConfig.filter { isModelOption(it) }.sortedBy(::optionPriority)
    val reasoning = sessionConfig.filter { isEffortOption(it) }.sortedBy(::optionPriority)
    val extras = sessionConfig
        .filter { !isModelOption(it) && !isEffortOption(it) }
        .sortedBy(::optionPriority)

    // Each group's section, with its spacer and label, is left out entirely when the group is
    // empty.
    if (explicit.isNotEmpty()) {
        Spacer(Modifier.height(20.dp))
        SectionLabel("MODEL")
        // A choice tap sends the option key and the chosen value to setSessionConfig for this
        // conversation.
        OptionList(explicit, allowsWrites = state.connection.allowsWrites) { k, v ->
            model.setSessionConfig(conversationId, k, v)
        }
    }

    if (reasoning.isNotEmpty()) {
        Spacer(Modifier.height(20.dp))
        SectionLabel("REASONING EFFORT")
        OptionList(reasoning, allowsWrites = state.connection.allowsWrites) { k, v ->
            model.setSessionConfig(conversationId, k, v)
        }
    }

    // Each extra option gets its own section, headed by its label or by its key when the label is
    // blank, in upper case. Options with no choices are skipped because there would be nothing to
    // pick.
    extras.forEach { option ->
        if (option.choices.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            SectionLabel(option.label.ifBlank { option.key }.uppercase())
            OptionList(listOf(option), allowsWrites = state.connection.allowsWrites) { k, v ->
                model.setSessionConfig(conversationId, k, v)
            }
        }
    }
}

@Composable
private fun TitleBlock(
    conversationId: String,
    title: String,
    readOnly: Boolean,
    model: CompanionModel,
) {
    val t = QualatiaTheme.colors
    // The draft is keyed on conversationId and title. It resets to the current title whenever
    // either one changes, for example after a rename comes back from the model.
    var draft by remember(conversationId, title) { mutableStateOf(title) }
    // Dirty compares trimmed text and ignores a blank draft. With the title "Plan", a draft of "
    // Plan " is not dirty, and a draft of "   " never offers a save.
    val dirty = draft.trim() != title.trim() && draft.trim().isNotEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel("标题")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BasicTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier
                    .weight(1f)
                    .clip(ChipShape)
                    .background(t.card)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = TextStyle(
                    color = t.textPrimary,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                ),
                singleLine = true,
                cursorBrush = SolidColor(t.accent),
            )
            // The save button appears only when writes are allowed and the draft differs. It sends
            // the trimmed draft.
            if (!readOnly && dirty) {
                Text(
                    text = "保存",
                    modifier = Modifier
                        .clip(ChipShape)
                        .background(t.accent)
                        .clickable { model.renameConversation(conversationId, draft.trim()) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = t.onAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

@Composable
private fun StatusBlock(
    conversationId: String,
    current: String,
    readOnly: Boolean,
    model: CompanionModel,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val t = QualatiaTheme.colors
    // Each pair maps a stored status value to its shown label. The list order is also the order of
    // the picker chips.
    val statuses = listOf(
        "todo" to "待开始",
        "inprogress" to "进行中",
        "inreview" to "待检查",
        "done" to "已完成",
    )
    // The match ignores case, so "InProgress" shows the in-progress label. An unknown status is
    // shown as-is, and a blank one shows the dash.
    val display = statuses.firstOrNull { it.first.equals(current, ignoreCase = true) }?.second
        ?: current.ifBlank { "—" }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "状态",
                modifier = Modifier.weight(1f),
                color = t.textTertiary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = display,
                modifier = Modifier
                    .clip(ChipShape)
                    .background(t.accentDim)
                    .clickable(enabled = !readOnly) { onToggle() }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = t.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        if (expanded) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The active chip is the one whose value matches the current status ignoring case.
                // It is drawn in the accent colour.
                statuses.forEach { (value, label) ->
                    val active = current.equals(value, ignoreCase = true)
                    Text(
                        text = label,
                        modifier = Modifier
                            .clip(ChipShape)
                            .background(if (active) t.accent else t.card)
                            .clickable(enabled = !readOnly) {
                                // The status is set first, and then onToggle flips the expanded
                                // flag. Because the chips exist only while expanded, this closes
                                // the picker.
                                model.setConversationStatus(conversationId, value)
                                onToggle()
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (active) t.onAccent else t.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    val t = QualatiaTheme.colors
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 8.dp),
        color = t.textTertiary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun InfoCard(content: @Composable () -> Unit) {
    val t = QualatiaTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(t.card)
            .padding(16.dp),
    ) {
        content()
    }
}

@Composable
private fun ProjectCard(
    title: String,
    subtitle: String,
    locked: Boolean,
    onClick: (() -> Unit)? = null,
) {
    val t = QualatiaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(t.card)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.Rounded.Folder, null, modifier = Modifier.size(22.dp), tint = t.textSecondary)
        Column(Modifier.weight(1f)) {
            Text(title, color = t.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // A blank subtitle is omitted, so the title sits alone in the card.
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    color = t.textTertiary,
                    fontSize = 12.sp,
                    fontFamily = plexMono,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // The lock icon is only a visual marker. The card has no editing path either way.
        if (locked) {
            Icon(Icons.Outlined.Lock, null, modifier = Modifier.size(18.dp), tint = t.textTertiary)
        }
    }
}

@Composable
private fun PathCard(path: String) {
    val t = QualatiaTheme.colors
    val clipboard = LocalClipboardManager.current
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(t.card)
            // A long press copies the path; a plain tap does nothing.
            .combinedClickable(
                onClick = {},
                onLongClick = {
                    if (path.isNotBlank()) {
                        // Copying is followed by a long-press haptic and a short toast as
                        // confirmation. The blank check above skips all three for an empty path.
                        clipboard.setText(AnnotatedString(path))
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        Toast.makeText(context, "已复制路径", Toast.LENGTH_SHORT).show()
                    }
                },
            )
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Long paths are cut to one line with an ellipsis. The long-press copy still copies the
        // full string.
        Text(
            text = path.ifBlank { "—" },
            modifier = Modifier.weight(1f),
            color = t.textPrimary,
            fontSize = 14.sp,
            fontFamily = plexMono,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun WorkspaceCard(
    title: String,
    subtitle: String,
    expandable: Boolean,
    onClick: () -> Unit,
    compact: Boolean = false,
    expanded: Boolean = false,
) {
    val t = QualatiaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(t.card)
            .clickable(enabled = expandable, onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.Rounded.CallSplit, null, modifier = Modifier.size(22.dp), tint = t.accent)
        Column(Modifier.weight(1f)) {
            Text(title, color = t.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = t.textTertiary, fontSize = 13.sp)
        }
        if (expandable) {
            Icon(
                Icons.Rounded.ExpandMore,
                null,
                modifier = Modifier.size(22.dp).rotate(if (expanded) 180f else 0f),
                tint = t.textTertiary,
            )
        }
    }
}

@Composable
private fun BranchPicker(
    workspaces: List<dev.qualatia.companion.CatalogWorkspace>,
    selectedId: String,
    onSelect: (dev.qualatia.companion.CatalogWorkspace) -> Unit,
) {
    val t = QualatiaTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(t.card),
    ) {
        // Each row is tappable and hands the whole workspace back to onSelect. The selected row is
        // the one whose id equals selectedId and gets a check mark.
        workspaces.forEachIndexed { index, workspace ->
            val selected = workspace.id == selectedId
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(workspace) }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = workspace.branch.ifBlank { null } ?: workspace.name,
                        color = t.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    )
                    // The name is shown as a second line only when both name and branch are
                    // non-blank and differ, so the same text is never shown twice.
                    if (workspace.name.isNotBlank() && workspace.branch.isNotBlank() && workspace.name != workspace.branch) {
                        Text(
                            workspace.name,
                            color = t.textTertiary,
                            fontSize = 12.sp,
                        )
                    }
                }
                if (selected) {
                    Icon(Icons.Rounded.Check, null, modifier = Modifier.size(18.dp), tint = t.accent)
                }
            }
            // A hairline divider goes between rows but not after the last one.
            if (index != workspaces.lastIndex) {
                Spacer(
                    Modifier.fillMaxWidth().height(0.5.dp).background(t.hairline)
                        .padding(horizontal = 16.dp)
                )
            }
        }
    }
}

@Composable
private fun OptionList(
    options: List<SessionConfigOption>,
    allowsWrites: Boolean,
    onSelect: (key: String, value: String) -> Unit,
) {
    val t = QualatiaTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(t.card),
    ) {
        // All choices of all given options are flattened into one card. A choice is selected when
        // its value equals the option's current value, and taps are disabled when writes are not
        // allowed.
        options.forEach { option ->
            option.choices.forEachIndexed { index, choice ->
                val selected = choice.value == option.value
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = allowsWrites) { onSelect(option.key, choice.value) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank choice label falls back to the raw value. For effort options, the
                    // text is then passed through effortShort together with that value.
                    val label = choice.label.ifBlank { choice.value }
                    val display = if (isEffortOption(option)) {
                        effortShort(choice.value, label)
                    } else {
                        label
                    }
                    Text(
                        text = display,
                        modifier = Modifier.weight(1f),
                        color = t.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    )
                    if (selected) {
                        Icon(Icons.Rounded.Check, null, modifier = Modifier.size(18.dp), tint = t.accent)
                    }
                }
                // Dividers separate choices within one option only. When several options share the
                // card, no divider is drawn between the last choice of one option and the first
                // choice of the next.
                if (index != option.choices.lastIndex) {
                    Spacer(Modifier.fillMaxWidth().height(0.5.dp).background(t.hairline))
                }
            }
        }
    }
}
