package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.AuthRequiredException
import dev.qualatia.companion.ConnectionLog
import dev.qualatia.companion.ConnectionPolicy
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.EventFold
import dev.qualatia.companion.PairingClient
import dev.qualatia.companion.TimelineSession
import dev.qualatia.companion.app.data.StoredReachability
import dev.qualatia.companion.app.monitor.AttentionToastKind
import dev.qualatia.companion.app.monitor.CompanionAttentionToast
import dev.qualatia.companion.app.net.EventSocket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private var isAppInForeground = false
    private val socket = EventSocket()
    private var socketDownSinceMs: Long? = null
    private var recoveringJob: Job? = null
    private var pingJob: Job? = null

    private val sessions = ConcurrentHashMap<String, TimelineSession>()
    private val subscriptions = ConcurrentHashMap<String, String>()

    // 连接诊断日志 + 终止事件通知去重用的 key 集。
    private val connLog = ConnectionLog()
    private val notifiedEventKeys = ConcurrentHashMap.newKeySet<String>()
    private val _state = MutableStateFlow(UiState())

    private fun bindSocket(origin: String, token: String) {
        socket.connect(
            origin = origin,
            token = token,
            onOpen = {
                viewModelScope.launch {
                    onSocketOpened()
                }
            },
            onPong = { rttMs ->
                val compensated = if (origin.contains("/t/")) {
                    (rttMs / 2).coerceAtLeast(1L)
                } else {
                    rttMs
                }
                _state.update { it.copy(latencyMs = compensated) }
            },
            onEvent = { subId, event ->
                val conversationId = subscriptions[subId] ?: (_state.value.route as? Route.Timeline)?.conversationId
                if (conversationId != null) {
                    // Events for a conversation with no session are dropped; only a snapshot
                    // creates the session.
                    sessions[conversationId]?.let { session ->
                        synchronized(session) { EventFold.apply(session, event) }
                        if (event.kind == "turn_completed" || event.kind == "turn_failed") {
                            val eventKey = "terminal:$conversationId:${event.sequence}"
                            // add() returns false for a key already seen, so a replayed terminal
                            // event with the same sequence notifies only once.
                            if (notifiedEventKeys.add(eventKey)) {
                                val projectName = resolveProjectName(session.workspaceId)
                                val sessionName = session.title.ifBlank { "对话任务" }
                                if (event.kind == "turn_failed") {
                                    notifyAlertIfAllowed(
                                        key = eventKey,
                                        title = "$projectName · 会话执行出错",
                                        body = sessionName,
                                        conversationId = conversationId,
                                    )
                                    presentAttentionToast(
                                        CompanionAttentionToast(
                                            id = eventKey,
                                            conversationId = conversationId,
                                            workspaceId = session.workspaceId,
                                            agentId = session.agentId,
                                            projectName = projectName,
                                            title = "$projectName：会话执行异常",
                                            body = sessionName,
                                            kind = AttentionToastKind.Failed(sessionName),
                                        ),
                                    )
                                    finishLiveActivity(conversationId, failedMessage = sessionName)
                                } else {
                                    notifyAlertIfAllowed(
                                        key = eventKey,
                                        title = "$projectName · 会话已完成",
                                        body = sessionName,
                                        conversationId = conversationId,
                                    )
                                    presentAttentionToast(
                                        CompanionAttentionToast(
                                            id = eventKey,
                                            conversationId = conversationId,
                                            workspaceId = session.workspaceId,
                                            agentId = session.agentId,
                                            projectName = projectName,
                                            title = "$projectName：会话已完成",
                                            body = sessionName,
                                            kind = AttentionToastKind.Completed,
                                        ),
                                    )
                                    finishLiveActivity(conversationId, failedMessage = null)
                                }
                            }
                        }
                        publishTimeline(session)
                    }
                }
            },
            onSnapshot = { subId, payload ->
                val conversationId = subscriptions[subId] ?: (_state.value.route as? Route.Timeline)?.conversationId
                if (conversationId != null) {
                    // A snapshot may arrive before any session exists, so one is created here with
                    // its id set.
                    val session = sessions.getOrPut(conversationId) { TimelineSession().also { it.conversationId = conversationId } }
                    // Folding happens under the session lock so it does not interleave with other
                    // writers that lock the same session.
                    synchronized(session) { EventFold.applySnapshot(session, payload) }
                    publishTimeline(session)
                }
            },
            onClose = { reason ->
                if (reason == "auth") {
                    viewModelScope.launch { onAuthRequired() }
                } else if (
                    _state.value.connection == ConnectionState.Online ||
                    _state.value.connection == ConnectionState.Recovering
                ) {
                    connLog("ws closed reason=$reason", warn = true)
                    // The earliest down time is kept across repeated closes, so the outage
                    // duration is not reset.
                    if (socketDownSinceMs == null) socketDownSinceMs = System.currentTimeMillis()
                    // Any earlier recovery is cancelled so only one recoverConnection runs at a
                    // time.
                    recoveringJob?.cancel()
                    recoveringJob = viewModelScope.launch { recoverConnection() }
                    scheduleReconnect("ws-closed")
                }
            },
        )
        // 每 15 秒 ping 一次;在线时按策略节流做 HTTP 刷新,连续刷新失败达到阈值即触发重连。
        pingJob?.cancel()
        // The previous loop is cancelled first; otherwise rebinding would leave two ping loops
        // running.
        pingJob = viewModelScope.launch {
            var degradedIntervals = 0
            // Starting from now means the first HTTP refresh waits a full policy interval after
            // binding.
            var lastRefreshAt = System.currentTimeMillis()
            while (isActive) {
                delay(15_000)
                if (_state.value.connection == ConnectionState.Online) {
                    socket.ping()
                    val now = System.currentTimeMillis()
                    if (ConnectionPolicy.shouldRunHttpRefresh(isAppInForeground, _state.value.connection, now - lastRefreshAt)) {
                        lastRefreshAt = now
                        // A failed conversation reload is swallowed and does not count toward the
                        // failure streak; only the workspace fetch does.
                        runCatching { loadConversations(silent = true) }
                        val refreshedResult = withContext(Dispatchers.IO) {
                            runCatching { client.listWorkspaces(origin, token) }
                        }
                        val failure = refreshedResult.exceptionOrNull()
                        // A revoked token ends the loop for good instead of counting as a degraded
                        // interval.
                        if (failure is AuthRequiredException) {
                            handleForcedOfflineByRevocation()
                            return@launch
                        }
                        val refreshed = refreshedResult.getOrNull()
                        if (refreshed == null) {
                            degradedIntervals += 1
                            connLog("http refresh failed x$degradedIntervals: ${failure?.message}", warn = true)
                            if (ConnectionPolicy.pollDegraded(degradedIntervals)) {
                                socketDownSinceMs = socketDownSinceMs ?: System.currentTimeMillis()
                                scheduleReconnect(reason = "http-poll-streak", immediate = true)
                                // The streak restarts after a reconnect is scheduled, so the next
                                // one needs a full threshold again.
                                degradedIntervals = 0
                            }
                        } else {
                            val reachability = refreshed.second
                            val migrated = reachability.map { binding ->
                                StoredReachability(
                                    origin = PairingClient.migrateLegacyRelayOrigin(binding.origin.value),
                                    kind = binding.kind,
                                )
                            }
                            selectedProfile()?.let { profile ->
                                // 新入口在前与已有入口合并,迁移旧中继 origin 后按 origin 去重。
                                val merged = (migrated + profile.reachability)
                                    .map { it.copy(origin = PairingClient.migrateLegacyRelayOrigin(it.origin)) }
                                    .distinctBy { it.origin }
                                // The profile is written only when the merged list differs, so a
                                // quiet poll does not persist anything.
                                if (merged != profile.reachability) {
                                    upsertProfile(profile.copy(reachability = merged), selected = true)
                                }
                            }
                            // Any success resets the streak, so only consecutive failures trigger
                            // a reconnect.
                            degradedIntervals = 0
                        }
                    }
                }
            }
        }
    }
}
