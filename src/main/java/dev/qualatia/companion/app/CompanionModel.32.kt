package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabMessagesPage
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.CollabSpaceSummary
import dev.qualatia.companion.HostApi
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.PlanUsageResponse
import dev.qualatia.companion.ProjectUsageStatistics
import dev.qualatia.companion.UsageDateRange
import dev.qualatia.companion.agentPlanUsage
import dev.qualatia.companion.collabContactGroups
import dev.qualatia.companion.collabMessagesPage
import dev.qualatia.companion.collabSidebar
import dev.qualatia.companion.collabSpaceMembers
import dev.qualatia.companion.collabSpaces
import dev.qualatia.companion.forkKanbanConversation
import dev.qualatia.companion.markKanbanSessionViewed
import dev.qualatia.companion.projectUsageStatistics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each call reads live() on the caller's dispatcher and runs the network work on Dispatchers.IO.
 * Request failures propagate to the caller, except the reload after a fork.
 */
class CompanionModel(application: Application, val api: HostApi) : AndroidViewModel(application) {

    // ===== Kanban actions =====

    suspend fun mutateKanbanSessionViewed(sessionId: String) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.markKanbanSessionViewed(origin, token, sessionId) }
    }

    suspend fun mutateKanbanSessionFork(sessionId: String): String {
        val (origin, token) = live()
        val newId = withContext(Dispatchers.IO) { api.forkKanbanConversation(origin, token, sessionId) }
        // A failed reload of the conversation list doesn't fail the fork.
        runCatching { loadConversations() }
        return newId
    }

    suspend fun fetchUsageStatistics(scope: String, projectId: String, dateRange: UsageDateRange): ProjectUsageStatistics {
        val (origin, token) = live()
        return withContext(Dispatchers.IO) { api.projectUsageStatistics(origin, token, scope, projectId, dateRange) }
    }

    suspend fun fetchAgentPlanUsage(agentId: String): PlanUsageResponse {
        val (origin, token) = live()
        return withContext(Dispatchers.IO) { api.agentPlanUsage(origin, token, agentId) }
    }

    // ===== Collaboration (read-only) =====

    suspend fun fetchCollabOverview(
        workspaceId: String,
    ): Triple<List<CollabSidebarItem>, List<CollabContactGroup>, List<CollabSpaceSummary>> {
        val (origin, token) = live()
        // All three requests share the one origin and token pair read above and run one after
        // another. If any of them throws, the caller gets the exception and none of the lists.
        return withContext(Dispatchers.IO) {
            val sidebar = api.collabSidebar(origin, token, workspaceId)
            val contacts = api.collabContactGroups(origin, token, workspaceId)
            val spaces = api.collabSpaces(origin, token, workspaceId)
            Triple(sidebar, contacts, spaces)
        }
    }

    suspend fun fetchCollabChatState(
        spaceId: String,
        isGroup: Boolean,
        limit: Int = 80,
    ): Pair<CollabMessagesPage, List<CollabSpaceMember>> {
        val (origin, token) = live()
        return withContext(Dispatchers.IO) {
            val page = api.collabMessagesPage(origin, token, spaceId, limit, latest = true)
            // Only group spaces get a member request. Other spaces get an empty list without a
            // network call.
            val members = if (isGroup) api.collabSpaceMembers(origin, token, spaceId) else emptyList()
            page to members
        }
    }

    suspend fun fetchCollabMessagesPage(
        spaceId: String,
        limit: Int = 80,
        sinceSeq: Long? = null,
        beforeSeq: Long? = null,
        latest: Boolean = sinceSeq == null && beforeSeq == null,
    ): CollabMessagesPage {
        val (origin, token) = live()
        return withContext(Dispatchers.IO) {
            api.collabMessagesPage(origin, token, spaceId, limit, sinceSeq, beforeSeq, latest)
        }
    }

    suspend fun fetchCollabSpaceMembersOnly(spaceId: String): List<CollabSpaceMember> {
        val (origin, token) = live()
        return withContext(Dispatchers.IO) { api.collabSpaceMembers(origin, token, spaceId) }
    }

}
