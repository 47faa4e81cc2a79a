package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.AuthRequiredException
import dev.qualatia.companion.SideChatMessage
import dev.qualatia.companion.TimelineItem
import dev.qualatia.companion.app.monitor.QualaTiaActivityPhase
import dev.qualatia.companion.buildSideChatContext
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CompanionModel(application: Application) : AndroidViewModel(application) {
    data class SideChatUiState(
        val sideChatId: String? = null,
        val messages: List<SideChatMessage> = emptyList(),
        val sending: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())

    private val _sideChats = MutableStateFlow<Map<String, SideChatUiState>>(emptyMap())
    private val sideChatJobs = ConcurrentHashMap<String, Job>()

    fun sendSideChat(conversationId: String, prompt: String, items: List<TimelineItem>) {
        val text = prompt.trim()
        val cur = _sideChats.value[conversationId] ?: SideChatUiState()
        /**
         * A blank prompt, or a send while a reply is pending, is dropped, so each conversation has
         * at most one request in flight.
         */
        if (text.isEmpty() || cur.sending) return
        /**
         * History and id are read before the user message is appended, so the request carries the
         * earlier turns and the new prompt goes separately as text.
         */
        val history = cur.messages
        val reqId = cur.sideChatId
        val userMessage = SideChatMessage(UUID.randomUUID().toString(), "user", text)
        updateSideChat(conversationId) { it.copy(messages = it.messages + userMessage, sending = true) }
        val context = buildSideChatContext(items)
        /**
         * The job is kept per conversation so abortSideChat and clearSideChat can cancel it.
         */
        sideChatJobs[conversationId] =
            viewModelScope.launch {
                runCatching {
                    // live() runs inside runCatching, so its failures reach onFailure like any
                    // request error.
                    val (origin, token) = live()
                    withContext(Dispatchers.IO) {
                        api.sendSideChat(origin, token, conversationId, reqId, text, context, history)
                    }
                }.onSuccess { reply ->
                    updateSideChat(conversationId) {
                        it.copy(
                            messages =
                                it.messages +
                                    SideChatMessage(
                                        UUID.randomUUID().toString(),
                                        "assistant",
                                        reply.content,
                                        reply.toolCalls,
                                    ),
                            sending = false,
                        )
                    }
                }.onFailure { error ->
                    // Cancellation comes from abortSideChat/clearSideChat, which update the state themselves.
                    if (error is CancellationException) return@onFailure
                    // Auth errors get no error bubble; fail takes the app offline, and only the
                    // sending flag is cleared.
                    if (error is AuthRequiredException) {
                        fail(error)
                        updateSideChat(conversationId) { it.copy(sending = false) }
                    } else {
                        val raw = error.message.orEmpty()
                        val errorText =
                            when {
                                // Checked before the timeout case, so a message naming both is
                                // shown as the first case.
                                raw.contains("cancelled", ignoreCase = true) -> "\u5df2\u4e2d\u6b62"
                                raw.contains("timeout", ignoreCase = true) || raw.contains("timed out", ignoreCase = true) ->
                                    "\u65c1\u8def\u5bf9\u8bdd\u8d85\u65f6\uff0cHost \u672a\u5728\u9650\u5b9a\u65f6\u95f4\u5185\u8fd4\u56de"
                                raw.isBlank() -> "\u65c1\u8def\u5bf9\u8bdd\u5931\u8d25"
                                else -> raw
                            }
                        updateSideChat(conversationId) {
                            it.copy(
                                messages =
                                    it.messages +
                                        SideChatMessage(
                                            UUID.randomUUID().toString(),
                                            "assistant",
                                            errorText,
                                            isError = true,
                                        ),
                                sending = false,
                            )
                        }
                    }
                }
            }
    }

    fun abortSideChat(conversationId: String) {
        val cur = _sideChats.value[conversationId] ?: return
        if (!cur.sending) return
        // Removing before cancelling means the cancelled job's onFailure returns early and only
        // the message appended here shows.
        sideChatJobs.remove(conversationId)?.cancel()
        updateSideChat(conversationId) {
            it.copy(
                messages =
                    it.messages +
                        SideChatMessage(
                            UUID.randomUUID().toString(),
                            "assistant",
                            "\u5df2\u4e2d\u6b62",
                            isError = true,
                        ),
                sending = false,
            )
        }
        // Tell the Host to stop the side turn as well.
        viewModelScope.launch {
            runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    // Uses the id captured before the state update.
                    api.abortSideChat(origin, token, conversationId, cur.sideChatId)
                }
            }.onFailure { fail(it) }
        }
    }

    fun clearSideChat(conversationId: String) {
        sideChatJobs.remove(conversationId)?.cancel()
        // Dropping the whole entry makes the next send start with a null id and empty history.
        _sideChats.update { it - conversationId }
    }

    internal fun fail(error: Throwable) {
        // Auth failures take the app offline instead of showing a notice.
        if (error is AuthRequiredException) {
            handleForcedOfflineByRevocation()
            return
        }
        val text = error.message.orEmpty()
        val message =
            when {
                // Order matters: the first matching substring decides the notice.
                text.contains("is not registered") -> "\u7535\u8111\u7aef\u9700\u8981\u66f4\u65b0\u540e\u91cd\u542f"
                text.contains("timeout", ignoreCase = true) || text.contains("timed out", ignoreCase = true) -> "\u8fde\u63a5\u8d85\u65f6"
                text.contains("Host health check", ignoreCase = true) || text.contains("/t/") -> "\u7535\u8111\u7aef\u6682\u672a\u54cd\u5e94\uff0c\u8bf7\u786e\u8ba4\u7535\u8111\u5728\u7ebf"
                text.isNotBlank() -> text
                else -> "\u8bf7\u6c42\u5931\u8d25"
            }
        // messageIsInfo = false marks the notice as an error; it is dismissed after 3500 ms.
        _state.update { it.copy(message = message, messageIsInfo = false) }
        scheduleAutoDismissNotice(3500L)
    }

    private data class ResolvedStage(
        val phase: QualaTiaActivityPhase,
        val stageTitle: String,
        val stageSubtitle: String,
        val progress: Float,
    )
}
