/*
 * Renders the project list screen from UiState. It filters the catalog's projects by the search
 * query and shows a device bar, a search bar, and then a loading placeholder, an empty state or
 * the projects card, all inside a pull-to-refresh LazyColumn. Remembered project ids and a file
 * browser target drive the menu and sheets, which are drawn over the list in the same Box. Setting
 * one of these values opens its overlay, and that overlay's onDismiss sets it back to null.
 * ProjectInfoSheet loads a session count for one project, and ImportedProjectRow draws one
 * selectable project row.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.CallSplit
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.agentDisplayName
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono
import dev.qualatia.companion.app.ui.timeline.DraggableSheet

@Composable
fun FoldersScreen(state: UiState, model: CompanionModel, notices: @Composable () -> Unit = {}) {
    val colors = QualatiaTheme.colors
    // Null when no profile matches the selected host. DeviceBar receives that null unchanged.
    val activeProfile = state.profiles.firstOrNull { it.hostId == state.selectedHostId }
    val query = state.projectQuery

    // A null catalog becomes an empty list, so the code below treats a missing catalog the same as
    // one with no projects.
    val allProjects = state.catalog?.projects.orEmpty()
    // A blank or whitespace-only query keeps every project. Otherwise the query is matched as a
    // case-insensitive substring of the name or the path, so "api" matches the path "/srv/API-gw".
    val projects = allProjects.filter { project ->
        query.isBlank() ||
            project.name.contains(query, ignoreCase = true) ||
            project.path.contains(query, ignoreCase = true)
    }

    // The menu shows only while this id resolves to a project in allProjects. If a refresh removes
    // that project, the menu disappears but the id stays set.
    val menuProjectIdState = remember { mutableStateOf<String?>(null) }
    var menuProjectId by menuProjectIdState
    val menuAnchorState = remember { mutableStateOf(Offset.Zero) }
    var menuAnchor by menuAnchorState
    var infoProjectId by remember { mutableStateOf<String?>(null) }
    var newChatProjectId by remember { mutableStateOf<String?>(null) }
    // Holds the workspace id and the label passed to FileBrowserSheet. Null means the browser is
    // closed.
    val fileBrowserTargetState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var fileBrowserTarget by fileBrowserTargetState
    val listState = rememberLazyListState()

    // The list is rebuilt only when the query, the filtered projects, the conversations or the
    // catalog change. Each action lambda uses the catalog and projects from the build that created
    // it.
    val searchItems = remember(query, projects, state.conversations, state.catalog) {
        if (query.isBlank()) emptyList() else buildList {
            for (project in projects) {
                // Counts this project's workspaces by scanning the whole workspace list once for
                // every matched project.
                val wsCount = state.catalog?.workspaces.orEmpty().count { it.projectId == project.id }
                add(
                    SearchResultItem(
                        id = "project:${project.id}",
                        icon = Icons.Rounded.Folder,
                        title = project.name.ifBlank { "项目" },
                        subtitle = project.path.ifBlank { null },
                        badge = if (wsCount > 0) "$wsCount 工作区" else null,
                        action = {
                            // Open the first workspace's files if the project has one, otherwise switch to it
                            val workspaceId = state.catalog?.workspaces.orEmpty()
                                .firstOrNull { it.projectId == project.id }?.id
                            if (workspaceId != null) {
                                // Uses the project name as the label, not the workspace name. The
                                // same choice is made in the menu's browse action.
                                fileBrowserTarget = workspaceId to project.name
                            } else {
                                // A project with no workspace cannot be browsed, so selecting it
                                // is the only action left.
                                model.selectProject(project.id)
                            }
                        },
                    ),
                )
            }
            // Conversations are matched on their title only. The cap of 15 applies after
            // filtering, and these rows are added after all project rows, so projects always come
            // first.
            state.conversations
                .filter { it.title.contains(query, ignoreCase = true) }
                .take(15)
                .forEach { conv ->
                    add(
                        SearchResultItem(
                            id = "conv:${conv.id}",
                            icon = Icons.AutoMirrored.Rounded.Chat,
                            title = conv.title.ifBlank { "未命名对话" },
                            badge = agentDisplayName(conv.agentId, ""),
                            action = { model.openConversation(conv.id) },
                        ),
                    )
                }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            ScreenHeader(title = "项目文件")
            notices()

            // The spinner follows catalogLoading, so it also shows for catalog loads that the pull
            // gesture did not start.
            CompanionRefresh(
                refreshing = state.catalogLoading,
                onRefresh = model::refreshCurrent,
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item(key = "device_bar") {
                        FoldersScreenConnectedBar(
                            host = activeProfile,
                            allProjects = allProjects,
                            state = state,
                            colors = colors,
                        )(this)
                    }

                    item(key = "search_bar") {
                        // The search results go to the search item instead of being added as items in
                        // this list.
                        FoldersScreenSearchItem(query = query, model = model, searchItems = searchItems)(this)
                    }

                    // With a non-blank query nothing more is added, so only the device bar and the
                    // search bar are rendered.
                    if (query.isBlank()) {
                        // The loading placeholder appears only before the first catalog arrives.
                        // During a later reload, the old projects stay on screen.
                        if (state.catalogLoading && state.catalog == null) {
                            item(key = "loading") { FoldersLoading() }
                        } else if (allProjects.isEmpty()) {
                            // This also covers a null catalog that is no longer loading, since
                            // allProjects is then empty.
                            item(key = "empty") { FoldersEmpty() }
                        } else {
                            item(key = "projects_card") {
                                // Gets the unfiltered list, which matches the filtered one here
                                // because this branch runs only when the query is blank.
                                ImportedProjectsSection(
                                    colors = colors,
                                    allProjects = allProjects,
                                    state = state,
                                    model = model,
                                    browseWorkspaceDelegate = fileBrowserTargetState,
                                    menuAnchorDelegate = menuAnchorState,
                                    menuProjectIdDelegate = menuProjectIdState,
                                )(this)
                            }
                        }
                    }
                }
            }
        }

        // The overlays come after the Column inside the Box, so they draw on top of the list.
        val menuProject = allProjects.firstOrNull { it.id == menuProjectId }
        if (menuProject != null) {
            val workspaces = state.catalog?.workspaces.orEmpty()
            // The first workspace in catalog order counts as primary, the same rule the search
            // action uses.
            val primary = workspaces.firstOrNull { it.projectId == menuProject.id }
            val menuActions = buildList {
                if (primary != null) {
                    // The browse entry is offered only when the project has a workspace to open.
                    add(ActionMenuItem("浏览项目文件", onClick = { fileBrowserTarget = primary.id to menuProject.name }))
                }
                add(ActionMenuItem("切换为当前项目", onClick = { model.selectProject(menuProject.id) }))
                add(ActionMenuItem("查看项目信息", onClick = { infoProjectId = menuProject.id }))
                // Asks the model to load the catalog and opens the new conversation sheet in the
                // same click, with loadCatalog called first.
                add(
                    ActionMenuItem(
                        "创建新会话",
                        onClick = {
                            model.loadCatalog()
                            newChatProjectId = menuProject.id
                        },
                    ),
                )
            }
            // onDismiss only clears menuProjectId. menuAnchor keeps its last value until the next
            // long press replaces it.
            ActionMenu(
                items = menuActions,
                onDismiss = { menuProjectId = null },
                anchor = menuAnchor,
            )
        }

        // The pair is destructured into the workspace id and its display label.
        fileBrowserTarget?.let { (workspaceId, workspaceLabel) ->
            FileBrowserSheet(
                workspaceId = workspaceId,
                workspaceLabel = workspaceLabel,
                model = model,
                onDismiss = { fileBrowserTarget = null },
            )
        }

        // The info sheet is shown only while infoProjectId matches a project still in the catalog.
        allProjects.find { it.id == infoProjectId }?.let { project ->
            ProjectInfoSheet(
                state = state,
                model = model,
                project = project,
                onDismiss = { infoProjectId = null },
            )
        }

        // Unlike the info sheet, this opens for any non-null id without checking that the project
        // still exists.
        newChatProjectId?.let { projectId ->
            NewConversationSheet(
                state = state,
                model = model,
                selectedProjectId = projectId,
                onDismiss = { newChatProjectId = null },
            )
        }
    }
}

/**
 * Shows one project's name, path, session count and workspaces in a draggable sheet. The session
 * count is fetched through the model when the sheet opens, and fetched again whenever the project
 * id changes.
 */
@Composable
private fun ProjectInfoSheet(
    state: UiState,
    model: CompanionModel,
    project: CatalogProject,
    onDismiss: () -> Unit,
) {
    val colors = QualatiaTheme.colors
    val workspaces = state.catalog?.workspaces.orEmpty().filter { it.projectId == project.id }
    // Two separate values are needed so that "still loading" and "loaded but no count" can be told
    // apart, since both have a null count.
    var totalSessions by remember { mutableStateOf<Int?>(null) }
    var sessionCountLoaded by remember { mutableStateOf(false) }
    // Both values are reset before the request, so switching to another project never shows the
    // previous project's count while the new one loads.
    LaunchedEffect(project.id) {
        totalSessions = null
        sessionCountLoaded = false
        model.loadProjectSessionCount(project.id) { count ->
            totalSessions = count
            sessionCountLoaded = true
        }
    }
    DraggableSheet(title = "项目信息", onDismiss = onDismiss) {
        Text(
            text = project.name.ifBlank { "项目" },
            color = colors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (project.path.isNotBlank()) {
            Text(
                text = project.path,
                color = colors.textTertiary,
                fontSize = 13.sp,
                fontFamily = plexMono,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Spacer(Modifier.size(16.dp))
        InfoStat(
            label = "会话",
            value = when {
                // Before the callback the value shows an ellipsis. A callback count of 42 shows
                // "42", and a callback with null shows the no-statistics text.
                !sessionCountLoaded -> "…"
                totalSessions != null -> totalSessions.toString()
                else -> "没有统计"
            },
        )
        Spacer(Modifier.size(18.dp))
        Text(
            text = "工作区",
            color = colors.textTertiary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // workspaces was already filtered to this project, so empty means this project has none.
        if (workspaces.isEmpty()) {
            Text("还没有工作区", color = colors.textTertiary, fontSize = 14.sp)
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card)
                    .padding(vertical = 4.dp),
            ) {
                for (ws in workspaces) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(Icons.Rounded.CallSplit, null, Modifier.size(16.dp), colors.textPrimary)
                        Column(Modifier.weight(1f)) {
                            Text(
                                text = ws.name.ifBlank { ws.id },
                                color = colors.textPrimary,
                                fontSize = 15.sp,
                            )
                            // The branch line is left out entirely when the branch is blank,
                            // rather than shown as an empty text.
                            if (ws.branch.isNotBlank()) {
                                Text(
                                    text = ws.branch,
                                    color = colors.textTertiary,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a label and value pair on a rounded code-surface background. The label takes weight 1f,
 * which pushes the value to the right edge.
 */
@Composable
private fun InfoStat(label: String, value: String) {
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.codeSurface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.textSecondary,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Draws one project row in which selection changes the background, the icon colour and the
 * trailing icon. Taps and long presses go through longPressModifier, and the long press passes an
 * Offset out to the caller.
 */
@Composable
internal fun ImportedProjectRow(
    project: CatalogProject,
    toolCount: Int,
    selected: Boolean,
    onClick: () -> Unit,
    onLongPress: (Offset) -> Unit,
) {
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) colors.accent.copy(alpha = 0.10f) else colors.card)
            .then(longPressModifier(onClick, onLongPress))
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            Icons.Rounded.Folder,
            null,
            Modifier.size(18.dp),
            if (selected) colors.accent else colors.textSecondary,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = project.name.ifBlank { "项目" },
                color = colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (project.path.isNotBlank()) {
                Text(
                    text = project.path,
                    color = colors.textTertiary,
                    fontSize = 11.sp,
                    fontFamily = plexMono,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The count is shown only when it is positive. Zero and negative values hide it.
        if (toolCount > 0) {
            Text(
                text = "$toolCount",
                color = colors.textSecondary,
                fontSize = 11.5.sp,
                fontFamily = plexMono,
            )
        }
        // The trailing icon is a check for the selected row and a chevron for the rest.
        if (selected) {
            Icon(Icons.Rounded.Check, null, Modifier.size(16.dp), colors.accent)
        } else {
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(16.dp), colors.textTertiary)
        }
    }
}
