package dev.qualatia.companion.app

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.AccountAuthErrors
import dev.qualatia.companion.AccountAuthRequests
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.app.data.QualaTiaAccountException
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import dev.qualatia.companion.app.data.QualaTiaDeviceLogin
import dev.qualatia.companion.app.data.QualaTiaDevicePollOutcome
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast

/**
 * Holds the account login UI state; every change goes through _state.update so concurrent
 * coroutines do not overwrite each other's fields.
 */
class CompanionModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val accountTokenStore = QualaTiaAccountTokenStore(app)
    private val accountRepo = QualaTiaAccountRepository(app, accountTokenStore)
    private var accountLoginPollJob: Job? = null

    fun sendLoginCode(target: String) {
        if (_state.value.accountSendingCode) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    accountSendingCode = true,
                    accountLoginErrorMessage = null,
                )
            }
            val result = runCatching { accountRepo.sendLoginCode(target) }
            result
                .onSuccess { seconds ->
                    _state.update {
                        it.copy(
                            accountSendingCode = false,
                            accountCodeSent = true,
                            accountCodeResendAtMs = System.currentTimeMillis() + seconds * 1000L,
                        )
                    }
                }
                .onFailure { err ->
                    val retryAfter = (err as? QualaTiaAccountException)?.retryAfter
                    _state.update {
                        it.copy(
                            accountSendingCode = false,
                            accountCodeResendAtMs =
                                if (retryAfter != null) {
                                    // retryAfter is in seconds, so 45 gives a resend time of now +
                                    // 45000 ms.
                                    System.currentTimeMillis() + retryAfter * 1000L
                                } else it.accountCodeResendAtMs,
                            accountLoginErrorMessage = loginErrorMessage(err),
                        )
                    }
                }
        }
    }

    fun startOAuthLogin(provider: String, openUrl: (String) -> Unit) {
        if (_state.value.accountSigningIn) return
        // Cancelling the previous poll keeps a stale device code from completing or failing a
        // newer attempt.
        accountLoginPollJob?.cancel()
        viewModelScope.launch {
            _state.update {
                it.copy(
                    accountSigningIn = true,
                    accountLoginErrorMessage = null,
                )
            }
            val result = runCatching { accountRepo.startDeviceLogin() }
            result
                .onSuccess { login ->
                    _state.update {
                        it.copy(
                            accountSigningIn = false,
                        )
                    }
                    // accountSigningIn is already false here, so starting another login is allowed
                    // while this poll runs, and that start cancels this poll.
                    openUrl(AccountAuthRequests.oauthStartUrl(QualaTiaAccountRepository.SITE_BASE_URL, provider, login.verifyUrl))
                    pollOAuthLogin(login)
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            accountSigningIn = false,
                            accountLoginErrorMessage = loginErrorMessage(err),
                        )
                    }
                }
        }
    }

    fun requestAccountLogin() {
        setAccountLoginRequested(true)
    }

    /** 关闭登录弹窗并清除登录错误。 */
    fun dismissAccountLogin() {
        setAccountLoginRequested(false)
        _state.update {
            it.copy(
                accountLoginErrorMessage = null,
            )
        }
    }

    /**
     * Shared path for sign-ins that finish in one call. It clears any pending device poll and
     * shows the error on failure.
     */
    private fun runAccountSignIn(signIn: suspend () -> Unit) {
        if (_state.value.accountSigningIn) return
        accountLoginPollJob?.cancel()
        viewModelScope.launch {
            _state.update {
                it.copy(
                    accountSigningIn = true,
                    accountLoginErrorMessage = null,
                )
            }
            val result = runCatching { signIn() }
            result
                .onSuccess {
                    completeAccountLogin()
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            accountSigningIn = false,
                            accountLoginErrorMessage = loginErrorMessage(err),
                        )
                    }
                }
        }
    }

    /** 轮询设备登录结果，有效期至少 30 秒。 */
    private fun pollOAuthLogin(login: QualaTiaDeviceLogin) {
        // The server's lifetime is raised to at least 30 seconds, so expiresIn = 10 still allows
        // polling until now + 30000 ms.
        val expiresAt = System.currentTimeMillis() + login.expiresIn.coerceAtLeast(30) * 1000L
        accountLoginPollJob =
            viewModelScope.launch {
                var waitSec = login.interval.toLong()
                while (System.currentTimeMillis() < expiresAt) {
                    // Each poll waits first, so the first request goes out one interval after the
                    // browser opens, never immediately.
                    delay(waitSec * 1000L)
                    when (val poll = accountRepo.pollDeviceLogin(login.deviceCode)) {
                        is QualaTiaDevicePollOutcome.Pending -> {
                            // Pending can change the interval, and the next wait uses the server's
                            // new value.
                            waitSec = poll.interval.toLong()
                        }
                        is QualaTiaDevicePollOutcome.Authorized -> {
                            completeAccountLogin()
                            return@launch
                        }
                        is QualaTiaDevicePollOutcome.Denied -> {
                            // A null or blank detail from the server falls back to the default
                            // cancellation text.
                            val detail = poll.detail?.takeIf { it.isNotBlank() } ?: "授权已被取消，请重新登录"
                            _state.update { it.copy(accountSigningIn = false, accountLoginErrorMessage = detail) }
                            return@launch
                        }
                        is QualaTiaDevicePollOutcome.Expired -> {
                            _state.update {
                                it.copy(
                                    accountSigningIn = false,
                                    accountLoginErrorMessage = "登录已过期，请重新发起",
                                )
                            }
                            return@launch
                        }
                        is QualaTiaDevicePollOutcome.HttpError -> {
                            _state.update {
                                it.copy(
                                    accountSigningIn = false,
                                    accountLoginErrorMessage = AccountAuthErrors.message(poll.message),
                                )
                            }
                            return@launch
                        }
                        is QualaTiaDevicePollOutcome.NetworkError -> {
                            _state.update {
                                it.copy(accountSigningIn = false, accountLoginErrorMessage = poll.message)
                            }
                            return@launch
                        }
                    }
                }
                // Reached only when the deadline passes while polls keep returning Pending, so it
                // shows the same message as Expired.
                _state.update {
                    it.copy(accountSigningIn = false, accountLoginErrorMessage = "登录已过期，请重新发起")
                }
            }
    }

    private fun completeAccountLogin() {
        setAccountLoginRequested(false)
        _state.update {
            it.copy(
                accountLoggedIn = true,
                accountSigningIn = false,
                accountCodeSent = false,
                accountCodeResendAtMs = 0,
                accountLoginErrorMessage = null,
                accountLoginFields = null,
                showHostsAfterLogin = it.connection != ConnectionState.Online,
                accountEmailSignupDebugLog = null,
            )
        }
        // Refresh and discovery start only after the logged-in state is published.
        refreshAccount(justLoggedIn = true)
        discoverHosts()
    }

    private fun bringAppToForeground() {
        val ctx = getApplication<Application>()
        try {
            val intent =
                Intent(ctx, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            // The application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is
            // required. Any failure to start the activity is ignored.
            ctx.startActivity(intent)
        } catch (_: Throwable) {
        }
    }

    private fun loginErrorMessage(err: Throwable): String =
        if (err is QualaTiaAccountException) {
            // Non-account exceptions fall through to a generic retry message.
            AccountAuthErrors.message(err.code, err.fields)
        } else {
            "登录失败，请重试"
        }
}
