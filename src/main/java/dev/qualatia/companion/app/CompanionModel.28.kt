package dev.qualatia.companion.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.AccountDesktop
import dev.qualatia.companion.AccountDesktops
import dev.qualatia.companion.app.data.QualaTiaAccountException
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import dev.qualatia.companion.app.data.QualaTiaSyncableHostProfile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CompanionModel(
    application: Application,
) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("qualatia", Context.MODE_PRIVATE)
    private val accountRepo = QualaTiaAccountRepository(prefs)
    // 当前展示的账号桌面列表。
    @Volatile private var rawAccountDesktops: List<AccountDesktop> = emptyList()
    // 用户在 UI 上删除的账号主机 id。
    private val removedAccountHostIds = ConcurrentHashMap.newKeySet<String>()

    private var accountLoginPollJob: Job? = null
    private var connectPollJob: Job? = null

    private val _state = MutableStateFlow(
        UiState(
            accountLoginRequested = prefs.getBoolean("account_login_requested", false),
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()
    // 上次已上传的已保存主机签名，用于去重。
    @Volatile private var lastPushedSavedHostsSignature: String? = null

    fun signOutAccount() {
        // Repeat taps are ignored while a sign-out is still running. The flag is cleared only by
        // the final state update below.
        if (_state.value.accountSigningOut) return
        accountLoginPollJob?.cancel()
        accountLoginPollJob = null
        connectPollJob?.cancel()
        // Clearing the signature means the first push after the next login is not skipped as a
        // duplicate.
        lastPushedSavedHostsSignature = null
        rawAccountDesktops = emptyList()
        removedAccountHostIds.clear()
        viewModelScope.launch {
            _state.update { it.copy(accountSigningOut = true) }
            accountRepo.signOut()
            // After signing out, the login prompt is requested again and persisted for the next
            // launch.
            setAccountLoginRequested(true)
            _state.update {
                it.copy(
                    accountLoggedIn = false,
                    accountOverview = null,
                    accountDesktops = emptyList(),
                    accountHosts = emptyList(),
                    accountSigningOut = false,
                    accountError = null,
                    desktopConnect = null,
                )
            }
        }
    }

    internal fun setAccountLoginRequested(requested: Boolean) {
        // apply() writes to disk in the background, while the flow updates at once.
        prefs.edit().putBoolean("account_login_requested", requested).apply()
        _state.update { it.copy(accountLoginRequested = requested) }
    }

    fun refreshAccount(justLoggedIn: Boolean = false) {
        // With no token, the state is marked logged out without a network call. Desktop and host
        // lists are left untouched here.
        if (accountRepo.token == null) {
            _state.update {
                it.copy(
                    accountLoggedIn = false,
                    accountOverview = null,
                    desktopConnect = null,
                    desktopConnectBusy = false,
                    desktopConnectCode = null,
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    accountLoggedIn = true,
                    // 已有总览时在后台刷新，不显示加载状态。
                    accountLoading = it.accountOverview == null,
                    accountError = null,
                )
            }
            runCatching {
                accountRepo.fetchOverview()
            }.onSuccess { overview ->
                _state.update {
                    it.copy(
                        accountLoggedIn = true,
                        accountOverview = overview,
                        accountLoading = false,
                        accountError = null,
                    )
                }
                syncAccountHosts(forcePush = true, justLoggedIn = justLoggedIn)
            }.onFailure { err ->
                if (err is QualaTiaAccountException && err.code == "signed_out") {
                    rawAccountDesktops = emptyList()
                    removedAccountHostIds.clear()
                    _state.update {
                        it.copy(
                            accountLoggedIn = false,
                            accountOverview = null,
                            accountDesktops = emptyList(),
                            accountHosts = emptyList(),
                            accountLoading = false,
                            desktopConnect = null,
                            desktopConnectBusy = false,
                            desktopConnectCode = null,
                        )
                    }
                } else {
                    // 刷新失败时保留现有桌面列表，只记录错误。
                    _state.update {
                        val msg = describeAccountError(err)
                        // 正在同步的连接面板切换为失败态。
                        it.copy(
                            accountLoading = false,
                            accountError = msg,
                            desktopConnect = it.desktopConnect?.let { sheet ->
                                if (sheet.stage is DesktopConnectStage.Syncing) {
                                    // Only a sheet in the Syncing stage switches to Failed. For
                                    // any other stage the let yields null and the elvis keeps the
                                    // sheet unchanged. A null sheet stays null.
                                    sheet.copy(
                                        stage = DesktopConnectStage.Failed("同步失败，请重试"),
                                    )
                                } else null
                            } ?: it.desktopConnect,
                            desktopConnectBusy = false,
                            desktopConnectCode = null,
                        )
                    }
                }
            }
        }
    }

    // 生成与顺序无关的已保存主机签名。
    private fun savedHostsSignature(items: List<QualaTiaSyncableHostProfile>): String {
        // Each entry becomes "host|device|token". A blank hostId falls back to profileId, and a
        // blank deviceId falls back to the host. Entries are sorted before joining with newlines,
        // so the same hosts in any order give the same signature. For example, entries "b|d|t2"
        // and "a|a|t1" always join as "a|a|t1\nb|d|t2".
        return items
            .map { item ->
                val host = AccountDesktops.rawHostId(item.hostId.ifBlank { item.profileId })
                val device = item.deviceId.ifBlank { host }
                "$host|$device|${item.accessToken}"
            }
            .sorted()
            .joinToString("\n")
    }

}
