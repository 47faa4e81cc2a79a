package dev.qualatia.companion.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.CollabTeam
import dev.qualatia.companion.HostApi
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.collabTeamsList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val api = HostApi()

    private val _state = MutableStateFlow(UiState())

    val state: StateFlow<UiState> = _state

    private val _handoff = MutableStateFlow(HandoffUiState())

    val handoff: StateFlow<HandoffUiState> = _handoff

    fun openHandoff(conversationId: String) {
        // Opening always starts from a fresh state, discarding any earlier target, preview or
        // error.
        _handoff.value = HandoffUiState(
            open = true,
            targetConversationId = conversationId,
            loadingTargets = true,
        )
        viewModelScope.launch {
            runCatching {
                val (o, t) = live()
                withContext(Dispatchers.IO) { fetchHandoffTargets(o, t) }
            }.onSuccess { groups ->
                _handoff.update { it.copy(groups = groups, loadingTargets = false) }
            }.onFailure { e ->
                _handoff.update {
                    it.copy(loadingTargets = false, loadError = e.message ?: "无法读取账号实例")
                }
            }
        }
        // 目录尚未加载时静默补拉。
        if (_state.value.catalog == null) loadCatalogSilent()
    }

    fun closeHandoff() {
        _handoff.value = HandoffUiState()
    }

    fun selectHandoffTarget(engine: String, instanceId: String?) {
        _handoff.update {
            // Changing the target drops the old preview, error and done flag so they are never
            // shown against the new target.
            it.copy(targetEngine = engine, targetInstanceId = instanceId, preview = null, targetError = null, switchDone = false)
        }
    }

    fun previewHandoff() {
        // The snapshot taken here, not later state, is what gets sent, so the request matches the
        // target shown when the action began.
        val h = _handoff.value
        // The busy flag blocks a second request while one is running; without a chosen engine
        // there is nothing to preview.
        if (h.targetEngine.isBlank() || h.busy) return
        _handoff.update { it.copy(preview = null, busy = true, targetError = null) }
        viewModelScope.launch {
            runCatching {
                val (o, t) = live()
                withContext(Dispatchers.IO) { requestHandoffPreview(o, t, h) }
            }.onSuccess { p ->
                _handoff.update { it.copy(busy = false, preview = p) }
            }.onFailure { e ->
                _handoff.update { it.copy(busy = false, targetError = e.message ?: "预览失败") }
            }
        }
    }

    fun confirmHandoff() {
        val h = _handoff.value
        // Unlike preview, switching also needs a connection that allows writes; otherwise the call
        // is silently ignored.
        if (h.targetEngine.isBlank() || h.busy || !_state.value.connection.allowsWrites) return
        _handoff.update { it.copy(busy = true, targetError = null) }
        viewModelScope.launch {
            runCatching {
                val (o, t) = live()
                withContext(Dispatchers.IO) { requestHandoffSwitch(o, t, h) }
            }.onSuccess {
                // 切换成功后静默刷新目录。
                _handoff.update { it.copy(busy = false, switchDone = true) }
                loadCatalogSilent()
            }.onFailure { e ->
                _handoff.update { it.copy(busy = false, targetError = e.message ?: "切换失败") }
            }
        }
    }

    suspend fun fetchRolesAndTeams(workspaceId: String?): Pair<List<SubagentRoleItem>, List<CollabTeam>> {
        // live() runs before switching to IO; if it throws, the error reaches the caller.
        val (o, t) = live()
        return withContext(Dispatchers.IO) {
            val roles = api.listSubagentRoles(o, t, workspaceId)
            // Both calls run in turn; a failure in either fails the whole fetch.
            val teams = collabTeamsList(api, o, t, workspaceId)
            roles to teams
        }
    }

    suspend fun fetchCollabDetailData(
        workspaceId: String?,
        spaceId: String?,
        isGroup: Boolean,
        memberIdentityId: String?,
    ): CollabDetailBundle {
        val (o, t) = live()
        return withContext(Dispatchers.IO) {
            fetchCollabDetailBundle(
                isGroup = isGroup,
                origin = o,
                token = t,
                spaceId = spaceId,
                workspaceId = workspaceId,
                memberIdentityId = memberIdentityId,
            )
        }
    }

    /** 侧聊状态，按会话 id 索引。 */
    private val sideChatApi by lazy { HostApi() }
    private val _sideChats = MutableStateFlow<Map<String, SideChatUiState>>(emptyMap())
    val sideChats: StateFlow<Map<String, SideChatUiState>> = _sideChats

    private fun updateSideChat(conversationId: String, fn: SideChatUiState.() -> SideChatUiState) {
        // update retries on concurrent change, so fn may run more than once and should stay free
        // of side effects.
        _sideChats.update { prev ->
            val cur = prev[conversationId] ?: SideChatUiState()
            prev + (conversationId to cur.fn())
        }
    }

}
