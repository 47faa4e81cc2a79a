/*
 * Creates a conversation on the host and makes it visible and open locally before the rest of its
 * setup finishes. run picks a workspace and an agent with fallbacks, creates the conversation on
 * the IO dispatcher, records its id in the model's id sets, and creates or updates the
 * TimelineSession in model.sessions. It then applies mode and config, may start an optimistic send
 * of the prompt, puts the conversation first in the state list, opens it, and launches
 * runConversationSetup without waiting for it. Errors thrown before that launch go to model.fail.
 */
package dev.qualatia.companion.app

import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.TimelineSession
import dev.qualatia.companion.applyCreateTimeSessionConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Creates a conversation on the host, registers its local timeline and sends the initial prompt optimistically. */
internal class CompanionModelCreateConversation(
    private val workspaceId: String,
    private val agentId: String,
    private val model: CompanionModel,
    private val modeId: String?,
    private val config: Map<String, String>,
    private val prompt: String,
    private val title: String
) {
    suspend fun run() {
        try {
            // A blank workspaceId falls back to the current collaboration workspace; if that is
            // blank too, error throws an IllegalStateException, which the catch hands to
            // model.fail.
            var createdWorkspaceId = workspaceId
                .ifBlank { model.currentCollaborationWorkspaceId() }
            if (createdWorkspaceId.isBlank()) {
                error("当前没有可用项目工作区，请先在桌面端导入项目")
            }
            var selectedAgentId = agentId
            // The agent is chosen in this order: the first usable catalog agent, then the first
            // agent of any kind, then the literal "claude_code" when the catalog or its agent list
            // is null or empty.
            if (selectedAgentId.isBlank()) {
                val agents = model._state.value.catalog?.agents
                selectedAgentId = agents?.firstOrNull { it.usable }?.id
                    ?: agents?.firstOrNull()?.id
                    ?: "claude_code"
            }
            val (createdOrigin, createdToken) = model.live()
            // The host may return a blank agentId or workspaceId, and each blank one is replaced
            // below by the value resolved above.
            val optimistic = withContext(Dispatchers.IO) {
                model.createConversationOnHost(
                    createdOrigin,
                    createdToken,
                    createdWorkspaceId,
                    selectedAgentId,
                    title
                )
            }
            model.locallyCreatedConversationIds.add(optimistic.id)
            model.knownConversationIds.add(optimistic.id)
            model.unmarkManuallyCompleted(optimistic.id)
            val selectedAgent = model._state.value.catalog?.agents
                ?.firstOrNull { it.id == selectedAgentId }
            val createdAgent = model._state.value.catalog?.agents
                ?.firstOrNull { it.id == optimistic.agentId.ifBlank { selectedAgentId } }
            // The agent reported by the host takes precedence over the requested one for mode and
            // config lookup; the result is null if neither is in the catalog.
            val canonicalAgent = createdAgent ?: selectedAgent
            val targetAgentId = optimistic.agentId.ifBlank { selectedAgentId }
            val targetWorkspaceId = optimistic.workspaceId.ifBlank { createdWorkspaceId }
            // A newly created timeline takes the host's title when none was requested.
            val timeline = model.sessions.getOrPut(optimistic.id) {
                TimelineSession().apply {
                    conversationId = optimistic.id
                    this.title = this@CompanionModelCreateConversation.title.ifBlank { optimistic.title }
                    agentId = targetAgentId
                    workspaceId = targetWorkspaceId
                }
            }
                .apply {
                    // An existing session always gets the resolved agent and workspace, but keeps
                    // its own title unless a non-blank title was requested.
                    agentId = targetAgentId
                    workspaceId = targetWorkspaceId
                    if (this@CompanionModelCreateConversation.title.isNotBlank()) {
                        this.title = this@CompanionModelCreateConversation.title
                    }
                }
            // A null or blank modeId falls back to the agent's current mode, and then to an empty
            // string.
            val targetMode = modeId?.takeIf { it.isNotBlank() }
                ?: canonicalAgent?.currentModeId
                .orEmpty()
            applyCreateTimeSessionConfig(
                timeline,
                canonicalAgent?.sessionModes.orEmpty(),
                targetMode,
                canonicalAgent?.sessionConfig.orEmpty(),
                config
            )
            val shownTimeline = prompt.isNotBlank()
            if (shownTimeline) {
                // This keeps polling boosted for 30 seconds; for example, a clock value of 1000 ms
                // gives 31000.
                model.boostPollingUntil = System.currentTimeMillis() + 30_000L
                synchronized(timeline) { timeline.beginOptimisticSend(prompt) }
            }
            // With a prompt, the status shown is forced to "inprogress".
            val visible = optimistic.copy(
                workspaceId = targetWorkspaceId,
                title = if (title.isNotBlank()) title else optimistic.title,
                agentId = targetAgentId,
                status = if (shownTimeline) "inprogress" else optimistic.status
            )
            // Any entry with the same id is dropped, so the list holds exactly one copy of this
            // conversation, at the front.
            model._state.update { state ->
                state.copy(
                    conversations = listOf(visible) +
                        state.conversations.filterNot { it.id == visible.id }
                )
            }
            model.openConversation(optimistic.id)
            // This is launched but not awaited, so errors in setup are not caught by this try.
            model.viewModelScope.launch {
                model.runConversationSetup(
                    prompt,
                    optimistic,
                    modeId,
                    config,
                    createdOrigin,
                    createdToken,
                    targetAgentId,
                    targetWorkspaceId,
                    timeline
                )
            }
        } catch (error: Throwable) {
            model.fail(error)
        }
    }
}
