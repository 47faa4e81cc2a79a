package dev.qualatia.companion.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.ConnectionPolicy
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.TimelineSession
import dev.qualatia.companion.app.monitor.SystemIslandOverlayController
import dev.qualatia.companion.app.monitor.TaskLiveActivityState
import dev.qualatia.companion.app.monitor.QualaTiaActivityPhase
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private val sessions = ConcurrentHashMap<String, TimelineSession>()
    private val connectMutex = Mutex()

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var reconnectJob: Job? = null
    private var recoveringJob: Job? = null
    private var socketDownSinceMs: Long? = null
    private var reconnectAttempt = 0
    private var pendingConflictRetryAction: (() -> Unit)? = null

    private fun scheduleReconnect(reason: String, immediate: Boolean) {
        if (selectedProfile() == null) return
        // 已有重连在排队,不重复排
        if (reconnectJob?.isActive == true) {
            // immediate 覆盖 backoff:取消 backoff 立即重连。
            // 但若当前有 connect() 正在执行(connectMutex 已锁),不打断。
            if (immediate && !connectMutex.isLocked) reconnectJob?.cancel() else return
        }
        val delayMs =
            if (immediate) 0L
            else {
                // The delay grows with reconnectAttempt. The jitter from Math.random() is in [0,
                // 1).
                ConnectionPolicy.backoffMs(attempt = reconnectAttempt, jitter = Math.random())
            }
        connLog("reconnect scheduled in ${delayMs}ms attempt=$reconnectAttempt reason=$reason")
        // Kept so a later immediate request or markConnected can cancel the pending attempt.
        reconnectJob = viewModelScope.launch {
            if (delayMs > 0) delay(delayMs)
            autoConnect()
        }
    }

    private fun markConnected() {
        reconnectJob?.cancel()
        recoveringJob?.cancel()
        // Resetting the attempt makes the next backoff start from the shortest delay. Clearing
        // socketDownSinceMs lets the foreground check treat Online as healthy.
        reconnectAttempt = 0
        socketDownSinceMs = null
        connLog("connected")
    }

    private fun registerNetworkCallback() {
        val cm = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return
        val cb =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Runs off the connectivity callback thread, inside the model's scope, so the
                    // work stops once the model is cleared.
                    viewModelScope.launch { onNetworkAvailable() }
                }
            }
        try {
            cm.registerDefaultNetworkCallback(cb)
            // Stored only on successful registration, so onCleared never unregisters a callback
            // that was never registered.
            networkCallback = cb
        } catch (_: Throwable) {}
    }

    override fun onCleared() {
        networkCallback?.let {
            try {
                val cm =
                    getApplication<Application>()
                        .getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
                cm.unregisterNetworkCallback(it)
            } catch (_: Throwable) {}
        }
        super.onCleared()
    }

    private var isAppInForeground: Boolean = false
    private var noticeDismissJob: Job? = null
    private var sasNoticeDismissJob: Job? = null

    /**
     * Cancelling the previous timer gives a newer banner the full delay. The timer clears whatever
     * banner is showing at that point.
     */
    private fun scheduleAutoDismissNotice(delayMs: Long = 2_800) {
        noticeDismissJob?.cancel()
        noticeDismissJob =
            viewModelScope.launch {
                delay(delayMs)
                _state.update { it.copy(banner = null) }
            }
    }

    fun presentConnectedSasNotice(hostName: String, sasCode: String) {
        val trimmed = sasCode.trim()
        // A blank code shows nothing and leaves any current notice in place.
        if (trimmed.isEmpty()) return
        val notice =
            ConnectedSasNotice(
                id = java.util.UUID.randomUUID().toString(),
                hostName = hostName.ifBlank { "电脑" },
                sasCode = trimmed,
            )
        sasNoticeDismissJob?.cancel()
        _state.update { it.copy(connectedSasNotice = notice) }
        sasNoticeDismissJob =
            viewModelScope.launch {
                delay(4_500)
                _state.update { state ->
                    if (state.connectedSasNotice?.id == notice.id) {
                        state.copy(connectedSasNotice = null)
                    } else {
                        state
                    }
                }
            }
    }

    fun dismissConnectedSasNotice() {
        sasNoticeDismissJob?.cancel()
        sasNoticeDismissJob = null
        _state.update { it.copy(connectedSasNotice = null) }
    }

    private fun syncSystemIslandOverlay() {
        val current = _state.value
        SystemIslandOverlayController.updateState(
            context = getApplication(),
            activity = current.liveActivity,
            attentionToast = current.activeAttentionToast,
            attentionActionBusy = current.attentionActionBusy,
            attentionActionError = current.attentionActionError,
        )
    }

    fun onAppForegroundChanged(inForeground: Boolean) {
        isAppInForeground = inForeground
        if (inForeground) {
            // 回前台立即重连,不等 backoff schedule。
            // 仅在已有 profile、连接未就绪且无需重新认证时触发。
            if (
                _state.value.profiles.isNotEmpty() &&
                (_state.value.connection != ConnectionState.Online || socketDownSinceMs != null) &&
                _state.value.connection != ConnectionState.AuthRequired
            ) {
                connLog("foreground -> immediate reconnect")
                scheduleReconnect(reason = "foreground", immediate = true)
            }
            // 回前台清除后台守护卡片。
            if (_state.value.liveActivity?.stageTitle == "后台守护中") {
                _state.update { it.copy(liveActivity = null) }
            }
        } else if (_state.value.liveActivity == null) {
            val targetConversationId =
                currentObservedConversationId()
                    ?: _state.value.conversations.firstOrNull()?.id
            val targetSession = targetConversationId?.let(sessions::get)
            if (targetSession != null) {
                syncSessionAttentionAndLiveActivity(targetSession, isFirstSnapshot = false)
            }
            // Checked again after the sync, which may already have set a live activity. The
            // placeholder card is built only when none exists and a conversation id is known.
            if (_state.value.liveActivity == null && !targetConversationId.isNullOrBlank()) {
                val summary =
                    _state.value.conversations.firstOrNull { it.id == targetConversationId }
                val threadTitle =
                    targetSession?.title?.takeIf(String::isNotBlank)
                        ?: summary?.title?.takeIf(String::isNotBlank)
                        ?: "当前会话"
                val workspaceId =
                    targetSession?.workspaceId?.takeIf(String::isNotBlank)
                        ?: summary?.workspaceId.orEmpty()
                val projectName = resolveProjectName(workspaceId)
                val singleEvent =
                    TaskLiveActivityState(
                        targetConversationId,
                        projectName,
                        threadTitle,
                        QualaTiaActivityPhase.Thinking,
                        "后台守护中",
                        "Dimo 正在后台实时监听任务进展，点按返回会话",
                        0.18f,
                        0,
                        0,
                        targetSession?.rows.orEmpty().count { row -> row.kind == "tool" },
                        true,
                        System.currentTimeMillis(),
                    )
                _state.update { it.copy(liveActivity = singleEvent) }
            }
        }
        // Runs on every foreground change so the overlay reflects the card just added or removed.
        syncSystemIslandOverlay()
    }

    fun setAutoConnect(enabled: Boolean) {
        prefs.edit().putBoolean("auto_connect", enabled).apply()
        _state.update { it.copy(autoConnect = enabled) }
        // Enabling connects immediately when a profile exists and the connection is not Online.
        // Disabling does not disconnect.
        if (enabled && _state.value.profiles.isNotEmpty() && _state.value.connection != ConnectionState.Online) {
            connectSelected()
        }
    }

    fun confirmReplaceMobileDevice() {
        // Cleared before invoking so the retry runs at most once and can set a fresh pending
        // action of its own.
        val action = pendingConflictRetryAction
        pendingConflictRetryAction = null
        _state.update { it.copy(mobileConflict = null) }
        action?.invoke()
    }

    fun cancelReplaceMobileDevice() {
        pendingConflictRetryAction = null
        _state.update {
            it.copy(
                isConnecting = false,
                mobileConflict = null,
                desktopConnect =
                    it.desktopConnect?.takeIf { c ->
                        c.stage !is DesktopConnectStage.Connecting
                    }
                        ?: it.desktopConnect?.let { c ->
                            c.copy(stage = DesktopConnectStage.Choosing)
                        },
            )
        }
    }

}
