package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.HostApi
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.collabAddMemberToSpace
import dev.qualatia.companion.collabCancelSpaceTurn
import dev.qualatia.companion.collabCreateMember
import dev.qualatia.companion.collabPostMessage
import dev.qualatia.companion.collabReact
import dev.qualatia.companion.collabResolveCard
import dev.qualatia.companion.collabResolveSession
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each method resolves origin and token through live() on the caller's context first, then runs
 * the host call on Dispatchers.IO so network work stays off the main thread; failures from either
 * step reach the caller.
 */
class CompanionModel(application: Application, private val api: HostApi) : AndroidViewModel(application) {
    /**
     * Each call gets a new lowercase random UUID as operationId unless one is passed, so two calls
     * carry the same id only when the caller supplies it.
     */
    suspend fun postCollabMessage(spaceId: String, content: String, to: List<String> = emptyList(), inReplyTo: String? = null, delaySeconds: Int? = null, operationId: String = UUID.randomUUID().toString().lowercase()) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { collabPostMessage(api, origin, token, spaceId, content, to, inReplyTo, delaySeconds, operationId) }
    }

    suspend fun reactCollab(spaceId: String, messageId: String, emoji: String) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { collabReact(api, origin, token, spaceId, messageId, emoji) }
    }

    suspend fun markCollabThreadRead(threadId: String, seq: Int? = null, read: Boolean = true) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { markCollabThreadReadInner(read, origin, token, threadId, seq) }
    }

    /**
     * Operation and input go to api.collaboration unchanged, and its result is discarded.
     */
    suspend fun execCollabCommand(operation: String, input: Map<String, Any?>) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.collaboration(origin, token, operation, input) }
    }

    suspend fun createCollabAssistantFull(workspaceId: String, name: String, agentId: String, roleId: String, personaPrompt: String, avatar: CollabBotAvatarConfig, isSupervisor: Boolean, targetSpaceId: String? = null) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) {
            // A blank or null conversationId leaves the member created but not joined to any
            // space, and no error is raised for it.
            val conversationId = collabCreateMember(api, origin, token, workspaceId, name, agentId, roleId, personaPrompt, avatar, avatar.color, isSupervisor)
            // Join the new member to the target space only when both ids are present
            if (!targetSpaceId.isNullOrBlank() && !conversationId.isNullOrBlank()) collabAddMemberToSpace(api, origin, token, targetSpaceId, conversationId, name)
        }
    }

    suspend fun addCollabMemberToSpace(spaceId: String, conversationId: String, nickname: String) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { collabAddMemberToSpace(api, origin, token, spaceId, conversationId, nickname) }
    }

    /**
     * The session id comes back from the IO context to the caller.
     */
    suspend fun resolveCollabMemberSession(memberId: String, threadId: String): String {
        val (origin, token) = live()
        return withContext(Dispatchers.IO) { collabResolveSession(api, origin, token, memberId, threadId) }
    }

    suspend fun resolveCollabPendingCard(cardId: String, decision: String? = null, answer: String? = null, declined: Boolean = false) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { collabResolveCard(api, origin, token, cardId, decision, answer, declined) }
    }

    suspend fun cancelCollabSpaceTurn(spaceId: String, memberId: String) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { collabCancelSpaceTurn(api, origin, token, spaceId, memberId) }
    }

}
