/*
 * Builds the Team tab and its dialogs and sheets. CollaborationScreen keeps every piece of screen
 * state in remembered MutableState holders. It passes the same holders to
 * refreshCollaborationScreen, the row content classes and the dialog button objects, so reloads
 * started from a row, a dialog or pull-to-refresh all write into one set of lists. The workspace
 * id drives the first load. Opening a chat marks it read and tells the host whether a nested chat
 * is showing. CreateAssistantSheet and RolesAndTeamsSheet each keep their own form state, load
 * roles and teams when their workspace id changes, and hand that state to their content classes.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.CollabTeam
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.l
import kotlinx.coroutines.launch

/**
 * The Team tab: the collaboration sidebar of the current workspace (the supervisor, group spaces,
 * assistants by contact group), with create buttons for groups, contact groups and assistants and
 * the roles-and-teams sheet. A row opens its chat over the sidebar ([CollabChatAnimatedContent]),
 * and a member's agent conversation opens over that ([InlineConversationContent]).
 * [onNestedChatChange] reports whether a chat is open (the shell hides the dock then).
 */
@Composable
fun CollaborationScreen(
    state: UiState,
    model: CompanionModel,
    onNestedChatChange: (Boolean) -> Unit = {},
    notices: @Composable () -> Unit = {},
) {
    val colors = QualatiaTheme.colors
    val scope = rememberCoroutineScope()
    // Recomputed only when the catalog, the selected project or the conversations change. A new
    // value restarts the initial-load effect below, so switching workspace reloads the sidebar.
    val activeWorkspaceId = remember(state.catalog, state.selectedProjectId, state.conversations) { model.currentCollaborationWorkspaceId() }
    // These lists start empty and are filled by refreshCollaborationScreen, which receives these
    // exact holders.
    val sidebarItems = remember { mutableStateOf(emptyList<CollabSidebarItem>()) }
    val contactGroups = remember { mutableStateOf(emptyList<CollabContactGroup>()) }
    val spaces = remember { mutableStateOf(emptyList<CollabSpaceSummary>()) }
    // Starts true, so the empty state is not shown before the first load ends. The pull-to-refresh
    // spinner also follows this flag.
    val loading = remember { mutableStateOf(true) }
    // The row whose chat is open over the sidebar; null means the sidebar alone. Its threadId keys
    // both the mark-read effect and the chat animation.
    val activeChatItem = remember { mutableStateOf<CollabSidebarItem?>(null) }
    // Non-null shows InlineConversationContent, which is drawn last in the Box and so sits above
    // the chat and the sidebar.
    val openedBotConversationId = remember { mutableStateOf<String?>(null) }
    val searchText = remember { mutableStateOf("") }
    // Ids of folded contact groups, shared by every contact-group item so each can read and toggle
    // its own entry.
    val collapsedGroupIds = remember { mutableStateOf(emptySet<String>()) }
    // The rename dialog shows while renamingContactGroup is non-null; renameContactGroupText is
    // the field it edits and trims on confirm.
    val renameContactGroupText = remember { mutableStateOf("") }
    val renamingContactGroup = remember { mutableStateOf<CollabContactGroup?>(null) }
    val showCreateGroupAlert = remember { mutableStateOf(false) }
    val newGroupName = remember { mutableStateOf("") }
    val showCreateContactGroupAlert = remember { mutableStateOf(false) }
    val newContactGroupName = remember { mutableStateOf("") }
    val showCreateAssistant = remember { mutableStateOf(false) }
    val showRolesAndTeams = remember { mutableStateOf(false) }
    // The flag is passed through as blocking. The first load and pull-to-refresh pass true; the
    // rename and create-assistant paths pass false.
    val reload: (Boolean) -> Unit = { blocking ->
        refreshCollaborationScreen(activeWorkspaceId, scope, sidebarItems, contactGroups, spaces, loading, model, activeChatItem, blocking)
    }

    // Runs on first composition and again on every workspace change.
    LaunchedEffect(activeWorkspaceId) { reload(true) }
    // Opening a chat marks it read.
    LaunchedEffect(activeChatItem.value?.threadId) {
        // Keyed on threadId, so a new item object for the same thread does not mark it read again.
        // When the chat closes, the key becomes null, the effect reruns and returns here.
        val item = activeChatItem.value ?: return@LaunchedEffect
        // The action object is built and invoked at once. It gets the screen's scope, not this
        // effect's coroutine, together with the shared list holders.
        MarkOpenedChatReadAction(scope, item, model, activeWorkspaceId, sidebarItems, contactGroups, spaces, loading, activeChatItem)()
    }
    // True while either overlay is up: a chat or an agent conversation.
    val chatOpen = activeChatItem.value != null || openedBotConversationId.value != null
    // Reports each new value to the host. ActiveChatDisposable, built with the same callback, is
    // the dispose result, so it runs when chatOpen changes or the screen leaves composition.
    DisposableEffect(chatOpen) {
        onNestedChatChange(chatOpen)
        ActiveChatDisposable(onNestedChatChange)
    }

    // Layers in drawing order: the sidebar column, then the chat, then the agent conversation,
    // each drawn over the one before.
    Box(Modifier.fillMaxSize().background(colors.bg)) {
        Column(Modifier.fillMaxSize()) {
            notices()
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(l("协作", "Team"), Modifier.weight(1f), color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // Each button only raises a flag. The matching dialog or sheet is composed at the
                // end of this function while its flag is set.
                IconButton(onClick = { showCreateGroupAlert.value = true }) { Icon(Icons.Outlined.GroupAdd, contentDescription = "新建群组", tint = colors.textPrimary) }
                IconButton(onClick = { showCreateContactGroupAlert.value = true }) { Icon(Icons.Outlined.CreateNewFolder, contentDescription = "新建分组", tint = colors.textPrimary) }
                IconButton(onClick = { showCreateAssistant.value = true }) { Icon(Icons.Outlined.PersonAdd, contentDescription = "新建助手", tint = colors.textPrimary) }
                IconButton(onClick = { showRolesAndTeams.value = true }) { Icon(Icons.Outlined.AccountTree, contentDescription = "角色与团队", tint = colors.textPrimary) }
            }
            Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                SearchField(searchText.value, { searchText.value = it }, l("搜索助手或群组", "Search assistants or groups"))
            }
            // The spinner shows whenever loading is true, the first load included. A pull runs a
            // blocking reload.
            CompanionRefresh(refreshing = loading.value, onRefresh = { reload(true) }, modifier = Modifier.weight(1f)) {
                val items = sidebarItems.value
                // The empty state needs a finished load and no items at all. A search that matches
                // nothing still takes the list path.
                if (!loading.value && items.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        EmptyState(Icons.Outlined.Groups, "还没有助手或群组", cta = "新建助手") { showCreateAssistant.value = true }
                    }
                } else {
                    val query = searchText.value.trim()
                    // Case-insensitive substring match on displayName after trimming the query.
                    // For example, " ali " matches "Alice", and a blank query keeps every item.
                    val filtered = if (query.isEmpty()) items else items.filter { it.displayName.contains(query, ignoreCase = true) }
                    // Picked from the unfiltered items, so the supervisor stays out of the direct
                    // sections even when the search hides its own row.
                    val supervisorItem = items.firstOrNull { !it.isGroup && it.member?.isSupervisor == true }
                    val groupIds = contactGroups.value.map { it.groupId }.toSet()
                    // Group spaces filed under a contact group are left out of this section. Each
                    // contact-group item gets the whole filtered list instead.
                    val groupItems = filtered.filter { it.isGroup && it.groupId !in groupIds }
                    // Every filtered non-group item except the supervisor, which has its own row.
                    val directItems = filtered.filter { !it.isGroup && it.id != supervisorItem?.id }
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        // The supervisor row needs both a supervisor and a search match.
                        if (supervisorItem != null && supervisorItem in filtered) {
                            item(key = "supervisor") {
                                SupervisorItemContent(supervisorItem, scope, model, activeWorkspaceId, contactGroups, activeChatItem, sidebarItems, spaces, loading).Content()
                            }
                        }
                        if (groupItems.isNotEmpty()) {
                            item(key = "groups") {
                                CollabGroupSectionItem(groupItems, colors, scope, model, activeWorkspaceId, contactGroups, activeChatItem, sidebarItems, spaces, loading)
                            }
                        }
                        // Without contact groups, all direct items go into one assistants section.
                        // With them, each group gets an item and the rest go to the ungrouped
                        // section.
                        if (contactGroups.value.isEmpty()) {
                            item(key = "assistants") {
                                // The section object is invoked with the item scope, the current
                                // composer and 0 as its changed value.
                                CollabDirectItemsSection(directItems, colors, scope, model, activeWorkspaceId, contactGroups, activeChatItem, sidebarItems, spaces, loading)
                                    .invoke(this, currentComposer, 0)
                            }
                        } else {
                            // The "group:" prefix keeps these keys apart from the fixed
                            // "supervisor", "groups", "assistants" and "ungrouped" keys, whatever
                            // the group id is.
                            items(contactGroups.value, key = { "group:${it.groupId}" }) { group ->
                                CollabContactGroupItem(
                                    group, filtered, supervisorItem, searchText, collapsedGroupIds, colors, scope, model, activeWorkspaceId,
                                    renameContactGroupText, renamingContactGroup, sidebarItems, contactGroups, spaces, loading, activeChatItem,
                                )
                            }
                            item(key = "ungrouped") {
                                // Direct items whose groupId matches no contact group.
                                UngroupedSection(directItems.filter { it.groupId !in groupIds }, colors, scope, model, activeWorkspaceId, contactGroups, activeChatItem, sidebarItems, spaces, loading)
                            }
                        }
                    }
                }
            }
        }
        // contentKey compares by threadId. A reload that hands in a new item for the same thread
        // updates the chat in place rather than animating it in as a new one.
        AnimatedContent(targetState = activeChatItem.value, label = "collabChat", contentKey = { it?.threadId }) { target ->
            CollabChatAnimatedContent(state, model, activeWorkspaceId, scope, spaces, sidebarItems, activeChatItem, contactGroups, loading, openedBotConversationId)
                .invoke(this, target, currentComposer, 0)
        }
        // The content classes are called directly: as function values their composable invoke is not reachable.
        AnimatedContent(targetState = openedBotConversationId.value, label = "collabInlineConversation") { conversationId ->
            InlineConversationContent(model, colors, openedBotConversationId, state).invoke(this, conversationId)
        }
    }

    // Shows while its flag is true. The confirm button object gets the flag, the name field and
    // the list holders.
    if (showCreateGroupAlert.value) {
        AlertDialog(
            onDismissRequest = { showCreateGroupAlert.value = false },
            confirmButton = { CreateGroupConfirmButton(activeWorkspaceId, scope, model, newGroupName, showCreateGroupAlert, sidebarItems, contactGroups, spaces, loading, activeChatItem)() },
            dismissButton = { CancelCreateGroupButton(showCreateGroupAlert)() },
            title = { Text("新建群组") },
            text = { NewGroupNameField(newGroupName)() },
        )
    }
    // The contact-group dialog, built the same way with its own flag and name field.
    if (showCreateContactGroupAlert.value) {
        AlertDialog(
            onDismissRequest = { showCreateContactGroupAlert.value = false },
            confirmButton = { CreateContactGroupButton(activeWorkspaceId, scope, model, newContactGroupName, showCreateContactGroupAlert, sidebarItems, contactGroups, spaces, loading, activeChatItem)() },
            dismissButton = { DismissCreateContactGroupAlertButton(showCreateContactGroupAlert)() },
            title = { Text("新建分组") },
            text = { NewContactGroupNameField(newContactGroupName)() },
        )
    }
    // The button below is enabled only for non-blank text, so the trimmed name sent with
    // contact.renameGroup is never empty.
    renamingContactGroup.value?.let { group ->
        AlertDialog(
            onDismissRequest = { renamingContactGroup.value = null },
            confirmButton = {
                TextButton({
                    scope.launch {
                        // runCatching keeps a failed command from ending the coroutine. The dialog
                        // closes only on success, so after a failure the text stays for another
                        // try.
                        runCatching { model.execCollabCommand("contact.renameGroup", mapOf("groupId" to group.groupId, "name" to renameContactGroupText.value.trim())) }
                            .onSuccess { renamingContactGroup.value = null }
                        // Runs after success and after failure alike, so the list shows whatever
                        // state the command left.
                        reload(false)
                    }
                }, enabled = renameContactGroupText.value.isNotBlank()) { Text("确定") }
            },
            dismissButton = { TextButton({ renamingContactGroup.value = null }) { Text("取消") } },
            title = { Text("重命名分组") },
            text = { NewContactGroupNameField(renameContactGroupText)() },
        )
    }
    // No target space, so the new assistant is not added to any group space. After creation the
    // sheet closes and the list reloads without blocking.
    if (showCreateAssistant.value) {
        CreateAssistantSheet(
            state, model, activeWorkspaceId, targetSpaceId = null,
            onDismiss = { showCreateAssistant.value = false },
            onCreated = {
                showCreateAssistant.value = false
                reload(false)
            },
        )
    }
    if (showRolesAndTeams.value) {
        // Only the non-group sidebar items go to the sheet, as its direct assistants.
        RolesAndTeamsSheet(model, activeWorkspaceId, sidebarItems.value.filter { !it.isGroup }) { showRolesAndTeams.value = false }
    }
}

/** The create-assistant sheet ([CreateAssistantSheetContent]) with its form state; [targetSpaceId] also adds the assistant there. */
@Composable
internal fun CreateAssistantSheet(
    state: UiState,
    model: CompanionModel,
    workspaceId: String,
    targetSpaceId: String?,
    onDismiss: () -> Unit,
    onCreated: () -> Unit,
) {
    val colors = QualatiaTheme.colors
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    // Each opening of the sheet starts from a random avatar, which is kept across recompositions.
    val avatarConfig = remember { mutableStateOf(CollabBotAvatarConfig.random()) }
    val isSupervisor = remember { mutableStateOf(false) }
    val roles = remember { mutableStateOf(emptyList<SubagentRoleItem>()) }
    val teams = remember { mutableStateOf(emptyList<CollabTeam>()) }
    val selectedRoleId = remember { mutableStateOf("") }
    val personaPrompt = remember { mutableStateOf("") }
    // The first catalog agent's id, or empty when there is no catalog or no agent.
    val agentId = remember { mutableStateOf(state.catalog?.agents?.firstOrNull()?.id.orEmpty()) }
    val creating = remember { mutableStateOf(false) }
    // Loads on open and again if the workspace id changes.
    LaunchedEffect(workspaceId) { loadRolesAndTeams(model, workspaceId, roles, teams) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.sheet) {
        // The form holders are handed to the content class, which edits them in place.
        with(
            CreateAssistantSheetContent(
                targetSpaceId, colors, state, scope, model, workspaceId, onCreated,
                name, avatarConfig, isSupervisor, roles, selectedRoleId, personaPrompt, agentId, creating,
            ),
        ) { invoke() }
    }
}

/** The roles-and-teams sheet ([RolesAndTeamsSheetContent]) with its form state, loaded when it opens. */
@Composable
private fun RolesAndTeamsSheet(model: CompanionModel, workspaceId: String, directAssistants: List<CollabSidebarItem>, onDismiss: () -> Unit) {
    val colors = QualatiaTheme.colors
    val scope = rememberCoroutineScope()
    // 0 selects the first tab.
    val tab = remember { mutableIntStateOf(0) }
    val roleName = remember { mutableStateOf("") }
    val roleDesc = remember { mutableStateOf("") }
    val rolePrompt = remember { mutableStateOf("") }
    val roles = remember { mutableStateOf(emptyList<SubagentRoleItem>()) }
    val teams = remember { mutableStateOf(emptyList<CollabTeam>()) }
    val teamName = remember { mutableStateOf("") }
    val teamDesc = remember { mutableStateOf("") }
    val selectedMemberIds = remember { mutableStateOf(emptySet<String>()) }
    // Loads on open and on a workspace change. The screen-level scope is passed in along with the
    // effect.
    LaunchedEffect(workspaceId) { rolesAndTeamsSheetInitialLoad(workspaceId, scope, model, roles, teams) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.sheet) {
        // The empty lambda fills the callback slot after workspaceId, so that callback does
        // nothing from this sheet.
        RolesAndTeamsSheetContent(
            colors, onDismiss, tab, scope, model, workspaceId, {}, roleName, roleDesc, rolePrompt, roles, teams,
            directAssistants, teamName, teamDesc, selectedMemberIds,
        ).invoke(this)
    }
}
