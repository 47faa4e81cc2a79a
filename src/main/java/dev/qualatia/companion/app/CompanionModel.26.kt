package dev.qualatia.companion.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.EventFold
import dev.qualatia.companion.PlanTask
import dev.qualatia.companion.TimelineSession
import dev.qualatia.companion.app.data.HostProfile
import dev.qualatia.companion.app.data.ProfileStore
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import dev.qualatia.companion.app.monitor.SystemNotifier
import dev.qualatia.companion.app.monitor.QualaTiaActivityPhase
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.exp
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CompanionModel(app: Application) : AndroidViewModel(app) {

    /**
     * The field is volatile because it is read inside the delayed coroutine and may be written
     * from other threads.
     */
    @Volatile
    private var activeLiveConversationId: String? = null
    private var liveActivityLingerJob: Job? = null
    private val profiles = ProfileStore(app)
    private val accountRepo = QualaTiaAccountRepository(app)

    // —— 会话状态（折叠交给 shared EventFold）——
    private val sessions = ConcurrentHashMap<String, TimelineSession>()
    private val liveRunStartMsByConversation = ConcurrentHashMap<String, Long>()
    private val livePeakProgressByConversation = ConcurrentHashMap<String, Float>()

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private fun finishLiveActivity(conversationId: String, failedMessage: String?) {
        val current = _state.value.liveActivity
        if (current == null || current.conversationId != conversationId) return
        // 已结束且正在延迟收起时不重复处理
        if (!current.isRunning && liveActivityLingerJob != null) {
            return
        }
        // Per-run tracking is dropped so the next run of this conversation starts from zero.
        liveRunStartMsByConversation.remove(conversationId)
        livePeakProgressByConversation.remove(conversationId)
        val finished = if (failedMessage != null) {
            current.copy(
                phase = QualaTiaActivityPhase.Failed,
                phaseTitle = "执行中断",
                phaseDetail = failedMessage,
                isRunning = false
            )
        } else {
            current.copy(
                phase = QualaTiaActivityPhase.Completed,
                phaseTitle = "任务已完成",
                phaseDetail = "全部开发步骤已执行完毕，点击查看结果",
                displayProgress = 1f,
                completed = if (current.total > 0) current.total else current.completed,
                isRunning = false
            )
        }
        _state.update {
            it.copy(liveActivity = finished)
        }
        SystemNotifier.notifyLiveTaskProgress(getApplication(), finished)
        syncSystemIslandOverlay()
        // Only one linger timer may exist, so any earlier one is cancelled first.
        liveActivityLingerJob?.cancel()
        // 结束状态保留 20 秒后再收起
        liveActivityLingerJob = viewModelScope.launch {
            kotlinx.coroutines.delay(20_000)
            // The card is cleared only if no other conversation became active during the delay.
            if (activeLiveConversationId == conversationId) {
                activeLiveConversationId = null
                _state.update { it.copy(liveActivity = null) }
                SystemNotifier.cancelLiveTaskProgress(getApplication())
                syncSystemIslandOverlay()
            }
        }
    }

    private fun resolveHumanStage(
        tasks: List<PlanTask>,
        completed: Int,
        activeTaskActive: Boolean,
        latestToolName: String?,
        toolCallCount: Int,
        thinkingVisible: Boolean,
        speechVisible: Boolean,
        approvalPending: Boolean,
        approvalMessage: String?
    ): ResolvedStage {
        // The plan ratio is held between 0.15 and 0.94, so a running plan never shows empty or
        // full. For example, 3 of 4 tasks gives 0.75.
        val planProgress = if (activeTaskActive && tasks.isNotEmpty()) {
            (completed.toFloat() / tasks.size).coerceIn(0.15f, 0.94f)
        } else {
            ((1 - exp(-max(1, toolCallCount) * 0.22)).toFloat() * 0.74f + 0.16f).coerceAtMost(0.92f)
        }
        // A pending approval outranks any tool, speech or thinking signal.
        if (approvalPending) {
            return ResolvedStage(
                phase = QualaTiaActivityPhase.WaitingInput,
                title = "等待你确认",
                detail = approvalMessage ?: "需要批准操作权限或确认执行方案",
                progress = planProgress.coerceAtLeast(0.55f)
            )
        }
        val tool = latestToolName?.lowercase().orEmpty()
        if (tool.isNotEmpty()) {
            // Branch order decides overlapping names. A tool name containing both "write" and
            // "test" counts as Developing, not Verifying.
            return when {
                tool.contains("edit") || tool.contains("write") || tool.contains("patch") ||
                    tool.contains("create") || tool.contains("replace") -> ResolvedStage(
                    phase = QualaTiaActivityPhase.Developing,
                    title = "代码开发中",
                    detail = "正在编写与修改项目模块",
                    progress = planProgress.coerceAtLeast(0.58f)
                )
                tool.contains("bash") || tool.contains("exec") || tool.contains("run") ||
                    tool.contains("shell") || tool.contains("terminal") ||
                    tool.contains("test") || tool.contains("check") ||
                    tool.contains("build") -> ResolvedStage(
                    phase = QualaTiaActivityPhase.Verifying,
                    title = "调试验证中",
                    detail = "正在执行构建或测试验证",
                    progress = planProgress.coerceAtLeast(0.74f)
                )
                tool.contains("read") || tool.contains("search") || tool.contains("grep") ||
                    tool.contains("find") || tool.contains("list") || tool.contains("view") ||
                    tool.contains("tree") || tool.contains("glob") -> ResolvedStage(
                    phase = QualaTiaActivityPhase.Exploring,
                    title = "查阅项目中",
                    detail = "正在检索项目结构与依赖关系",
                    progress = planProgress.coerceAtLeast(0.36f)
                )
                else -> ResolvedStage(
                    phase = QualaTiaActivityPhase.Developing,
                    title = "代码开发中",
                    detail = "正在调用研发工具推进任务",
                    progress = planProgress.coerceAtLeast(0.5f)
                )
            }
        }
        if (speechVisible) {
            return ResolvedStage(
                phase = QualaTiaActivityPhase.Summarizing,
                title = "整理回复中",
                detail = "正在生成总结与解决方案",
                progress = planProgress.coerceAtLeast(0.88f)
            )
        }
        if (thinkingVisible) {
            return ResolvedStage(
                phase = QualaTiaActivityPhase.Thinking,
                title = "思考规划中",
                detail = "正在分析需求与梳理实现路径",
                progress = planProgress.coerceAtLeast(0.24f)
            )
        }
        // This fallback uses a fixed 0.16 and ignores the plan progress.
        return ResolvedStage(
            phase = QualaTiaActivityPhase.Thinking,
            title = "准备执行中",
            detail = "Dimo 正在同步工作区状态",
            progress = 0.16f
        )
    }

    private fun rebuildInbox() {
        // Each session is locked while folded so its events are not read mid-update.
        val items = sessions.values.flatMap { session -> synchronized(session) { EventFold.pendingItems(session) } }
        // Returning the same state when the inbox is unchanged skips building a new copy.
        _state.update { if (it.inbox == items) it else it.copy(inbox = items) }
    }

    private fun upsertProfile(profile: HostProfile, select: Boolean) {
        // A profile with the same hostId is replaced, and the new entry goes to the end of the
        // list.
        val list = _state.value.profiles.filterNot { it.hostId == profile.hostId } + profile
        val selectedId = if (select) profile.hostId else _state.value.selectedHostId
        // The profile is persisted before the in-memory state changes.
        persist { it.copy(profiles = list, selectedHostId = selectedId) }
        _state.update { it.copy(profiles = list, selectedHostId = selectedId) }
        // 已登录时把本地主机推送到账户
        if (_state.value.accountSignedIn) pushLocalHostsToAccount()
    }

    /** 在浏览器中打开账户站点下的指定路径。 */
    fun openAccountSitePath(path: String) {
        // A missing leading slash is added, so "a" becomes "/a".
        val p = if (path.startsWith("/")) path else "/$path"
        // Failing to start the browser, for example when no app handles the link, is ignored.
        try {
            // The application context has no task of its own, so NEW_TASK is required.
            getApplication<Application>().startActivity(
                android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    Uri.parse(QualaTiaAccountRepository.SITE_BASE_URL + p)
                ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Throwable) {
            // 无法打开浏览器时忽略
        }
    }

    /** 用账号和密码登录账户。 */
    fun signInWithPassword(login: String, password: String): Unit = runAccountSignIn {
        accountRepo.signInWithPassword(login, password)
    }

    fun signInWithCode(login: String, code: String): Unit = runAccountSignIn {
        accountRepo.signInWithCode(login, code)
    }

}
