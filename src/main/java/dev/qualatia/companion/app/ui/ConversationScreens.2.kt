package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.CatalogProject
import dev.qualatia.companion.CatalogWorkspace
import dev.qualatia.companion.KanbanSessionStatus
import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun reloadKanban(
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
    // A failed fetch is swallowed and keeps the previous list, but the loading flag is still
    // cleared below.
    runCatching { model.fetchKanbanSessions(state.selectedProjectId) }
        .onSuccess { fresh ->
            sessions.value = fresh
        }
    loading.value = false
}

private fun projectNameForWorkspace(
    workspaces: List<CatalogWorkspace>,
    projects: List<CatalogProject>,
    workspaceId: String,
): String? {
    val workspace = workspaces.firstOrNull { it.id == workspaceId } ?: return null
    // The workspace id must match exactly, while the project id is compared ignoring case. Returns
    // null if either lookup misses.
    return projects.firstOrNull { it.id.equals(workspace.projectId, ignoreCase = true) }?.name
}

private fun openFirstInboxConversation(
    model: CompanionModel,
    state: UiState,
) {
    // first() throws NoSuchElementException on an empty inbox, so callers must only use this when
    // the inbox has entries.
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
    scope.launch {
        // Set here so the spinner covers the whole sync even when the list is not empty;
        // reloadKanban clears it.
        loading.value = true
        syncing.value = true
        model.syncServerConversations(state.selectedProjectId)
        reloadKanban(sessions, loading, model, state, false)
    }
}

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
    model.setManualSessionStatus(summary.id, status)
}

private fun togglePin(
    summary: KanbanSessionSummary,
    scope: CoroutineScope,
    sessions: MutableState<List<KanbanSessionSummary>>,
    model: CompanionModel,
) {
    // The new pin state comes from the tapped summary, not the current list entry.
    val nextPin = !summary.isPinned
    // The local list changes before the model call is launched, so the pin shows at once.
    sessions.value = sessions.value.map {
        if (it.id == summary.id) {
            // Instant.toString gives ISO-8601 UTC text. Unpinning stores null.
            it.copy(pinnedAt = if (nextPin) Instant.now().toString() else null)
        } else {
            it
        }
    }
    scope.launch {
        model.setConversationPinned(summary.id, nextPin)
    }
}

private fun completeSession(
    scope: CoroutineScope,
    model: CompanionModel,
    summary: KanbanSessionSummary,
) {
    scope.launch {
        model.markConversationOptimisticallyClosed(summary.id)
    }
}

private fun archiveSession(
    summary: KanbanSessionSummary,
    model: CompanionModel,
    archivedIds: MutableState<Set<String>>,
) {
    // Adding to a set is idempotent, so archiving the same id twice leaves one entry.
    archivedIds.value = archivedIds.value + summary.id
    model.archiveConversation(summary.id)
}

private fun selectSession(
    summary: KanbanSessionSummary,
    selectedSession: MutableState<KanbanSessionSummary?>,
) {
    selectedSession.value = summary
}

private fun openSession(
    session: KanbanSessionSummary,
    model: CompanionModel,
    onMarkViewedLocal: (String) -> Unit = {},
) {
    // Only sessions flagged completesWhenViewed are marked viewed. The local callback runs first,
    // and it defaults to a no-op.
    if (session.completesWhenViewed) {
        onMarkViewedLocal(session.id)
        model.markSessionViewed(session.id)
    }
    model.openConversation(session.id)
}

@Composable
private fun EmptySessionsCard(filtered: Boolean) {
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
        // A null content description marks the icon as decorative.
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
