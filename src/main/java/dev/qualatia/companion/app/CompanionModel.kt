/*
 * Android view-model that keeps the whole companion screen in one UiState flow and drives the link
 * to a paired desktop host. At start it loads and migrates saved host profiles. It then connects
 * under one mutex, probing LAN origins first and then rendezvous, relay and account tenant
 * origins, and binds a single event socket. Socket events and snapshots are folded into
 * per-conversation TimelineSession objects. Each fold ends in publishTimeline, which pushes the
 * open conversation's snapshot into the state, raises permission, question and completion alerts,
 * drives the live-activity island and rebuilds the inbox. Most host actions check
 * connection.allowsWrites, resolve origin and token through live(), run the request on
 * Dispatchers.IO and send errors to fail(), which turns auth failures into a forced offline state.
 * Account sign-in, desktop sync, side chats and handoff keep their own flows and jobs, while
 * persist() numbers its disk writes so an older snapshot is not saved over a newer one.
 */
package dev.qualatia.companion.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import dev.qualatia.companion.AccountDesktop
import dev.qualatia.companion.AccountDesktops
import dev.qualatia.companion.ConnectionLog
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.DiscoveredLanHost
import dev.qualatia.companion.HostApi
import dev.qualatia.companion.PairingClient
import dev.qualatia.companion.PairingCoordinator
import dev.qualatia.companion.TimelineSession
import dev.qualatia.companion.app.data.CredentialStore
import dev.qualatia.companion.app.data.HostProfile
import dev.qualatia.companion.app.data.ModelPreferencesStore
import dev.qualatia.companion.app.data.OfflineStore
import dev.qualatia.companion.app.data.ProfileStore
import dev.qualatia.companion.app.data.QualaTiaAccountOverview
import dev.qualatia.companion.app.data.QualaTiaAccountRepository
import dev.qualatia.companion.app.monitor.SystemIslandOverlayController
import dev.qualatia.companion.app.net.EventSocket
import dev.qualatia.companion.app.net.OkHttpTransport
import dev.qualatia.companion.app.net.TcpNoDelaySocketFactory
import dev.qualatia.companion.app.respondPermission as respondPermissionRequest
import dev.qualatia.companion.app.respondQuestionContent as respondQuestionContentRequest
import dev.qualatia.companion.app.ui.theme.AccentChoice
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import android.net.Network
import androidx.lifecycle.viewModelScope
import dev.qualatia.companion.ConnectionPolicy
import dev.qualatia.companion.app.monitor.TaskLiveActivityState
import dev.qualatia.companion.app.monitor.QualaTiaActivityPhase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import dev.qualatia.companion.app.data.StoredReachability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.Locale
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.MobileDeviceConflictException
import dev.qualatia.companion.app.ui.theme.AppLanguage
import dev.qualatia.companion.app.ui.theme.Appearance
import dev.qualatia.companion.PairingInvitation
import dev.qualatia.companion.PairingInvitationParser
import dev.qualatia.companion.ReachabilityTarget
import dev.qualatia.companion.app.data.StreamDisplayPrefs
import dev.qualatia.companion.app.monitor.SystemNotificationAction
import dev.qualatia.companion.app.monitor.SystemNotifier
import dev.qualatia.companion.CatalogAgent
import android.preference.PreferenceManager
import dev.qualatia.companion.KanbanSessionStatus
import dev.qualatia.companion.PendingItem
import dev.qualatia.remote.v1.JsonValue
import dev.qualatia.companion.FileDiff
import dev.qualatia.companion.WorkspaceEntry
import dev.qualatia.companion.WorkspaceFile
import dev.qualatia.companion.WorkspaceTree
import dev.qualatia.companion.CollaborationThreadSummary
import dev.qualatia.companion.AuthRequiredException
import dev.qualatia.companion.OriginOrder
import kotlinx.coroutines.sync.withLock
import dev.qualatia.companion.EventFold
import dev.qualatia.companion.app.monitor.AttentionToastKind
import dev.qualatia.companion.app.monitor.CompanionAttentionToast
import dev.qualatia.companion.PendingQuestion
import dev.qualatia.companion.QuestionAnswer
import dev.qualatia.companion.QuestionChoice
import dev.qualatia.companion.QuestionForm
import dev.qualatia.companion.PendingKind
import dev.qualatia.companion.PermissionAllowScope
import dev.qualatia.companion.PlanTask
import android.net.Uri
import kotlin.math.exp
import kotlin.math.max
import android.content.Intent
import dev.qualatia.companion.AccountAuthErrors
import dev.qualatia.companion.AccountAuthRequests
import dev.qualatia.companion.app.data.QualaTiaAccountException
import dev.qualatia.companion.app.data.QualaTiaDeviceLogin
import kotlin.ranges.coerceAtLeast
import dev.qualatia.companion.app.data.QualaTiaSyncableHostProfile
import dev.qualatia.companion.ConversationSummary
import dev.qualatia.companion.KanbanSessionSummary
import dev.qualatia.companion.app.data.StoredState
import java.time.Instant
import dev.qualatia.companion.deleteKanbanSession
import dev.qualatia.companion.renameKanbanSession
import dev.qualatia.companion.setKanbanSessionPinned
import dev.qualatia.companion.updateKanbanSessionStatus
import dev.qualatia.companion.CollabContactGroup
import dev.qualatia.companion.CollabMessagesPage
import dev.qualatia.companion.CollabSidebarItem
import dev.qualatia.companion.CollabSpaceMember
import dev.qualatia.companion.CollabSpaceSummary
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
import dev.qualatia.companion.CollabBotAvatarConfig
import dev.qualatia.companion.collabAddMemberToSpace
import dev.qualatia.companion.collabCancelSpaceTurn
import dev.qualatia.companion.collabCreateMember
import dev.qualatia.companion.collabPostMessage
import dev.qualatia.companion.collabReact
import dev.qualatia.companion.collabResolveCard
import dev.qualatia.companion.collabResolveSession
import java.util.UUID
import dev.qualatia.companion.CollabTeam
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.collabTeamsList
import dev.qualatia.companion.SideChatMessage
import dev.qualatia.companion.TimelineItem
import dev.qualatia.companion.buildSideChatContext
import dev.qualatia.companion.sideChatSend
import java.util.concurrent.CancellationException

private const val PREF_ACCOUNT_LOGIN_REQUESTED = "account_login_requested"

private const val PREF_MANUALLY_COMPLETED_SESSIONS = "qualatia.manuallyCompletedSessionIDs"

private const val REVOKED_FAILURE_REASON = "连接授权已失效"

private const val REVOKED_NOTICE = "电脑已收回本机的连接授权，请重新连接"

/**
 * Owns the connection state, the event socket, and per-conversation
 * sessions. Exposes a single StateFlow the UI observes.
 *
 * Holds the app's UI state and the open live timeline sessions, and runs conversation and session
 * actions against the paired host.
 *
 * The view-model that owns the screen state and the open conversation sessions.
 */
class CompanionModel(application: Application) : AndroidViewModel(application) {
    /**
     * Job that polls a device (OAuth) login started by startOAuthLogin. A password or code
     * sign-in, a new OAuth start and sign-out all cancel it, so at most one login poll runs at a
     * time.
     */
    private var accountLoginPollJob: Job? = null
    /** Conversation shown inline (without a full-screen timeline route), if any. */
    private var activeInlineConversationId: String? = null
    /**
     * Conversation whose progress currently owns the live-activity island. The 20-second linger
     * job clears the island only if this still names the same conversation, and
     * dismissLiveActivityOverlay resets it to null.
     */
    @Volatile private var activeLiveConversationId: String? = null
    /**
     * The 5-second watchdog loop from startAutoReconnectLoop; restarting the loop cancels the
     * previous job first, so two watchdogs never tick together.
     */
    private var autoReconnectJob: Job? = null
    /**
     * Read by the poller coroutine. Any value in the past, including 0, means no boost.
     */
    // Bumped after a send to keep polling aggressive for a while.
    @Volatile internal var boostPollingUntil = 0L
    /**
     * Job running connectDesktopTargetBlock for the desktop-connect sheet. A new target, opening
     * or dismissing the sheet, and sign-out cancel it, so only one sheet connect flow polls at a
     * time.
     */
    private var connectPollJob: Job? = null
    // Set once an automatic connect to the only account desktop has been started, so the
    // launch-time auto-connect (outside of a fresh login) fires at most once.
    @Volatile private var didAttemptInitialAccountAutoConnect = false
    /** 首次加载的会话列表只用于登记已知会话，不触发新会话通知。 */
    @Volatile private var didSeedKnownConversations = false
    /**
     * Inline LAN pairing job from connectLanHostInline: it sends a connect request, then polls
     * every 1200 ms for approval. cancelLanHostInline and a new inline attempt cancel it.
     */
    private var lanSasPollJob: Job? = null
    /**
     * Wall-clock time of the last successful tryConnectOrigin. A forced connect requested at time
     * T is skipped when this value is at least T, meaning some connect already succeeded after the
     * request was made.
     */
    @Volatile private var lastConnectSuccessMs = 0L
    // 上次已上传的已保存主机签名，用于去重。
    @Volatile private var lastPushedSavedHostsSignature: String? = null
    /**
     * Delay job that keeps a finished live activity on screen for 20 s before clearing it. While
     * it is non-null the island is in its lingering phase, and both finishLiveActivity and
     * syncSessionAttentionAndLiveActivity use that to avoid restarting the finish.
     */
    private var liveActivityLingerJob: Job? = null
    /**
     * Default-network callback registered in init, kept so onCleared can unregister it; it stays
     * null when registration throws.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Timer that clears error and notice. Each new auto-dismiss and each manual dismiss cancel the
     * previous timer, so an older timer can't wipe a newer message early.
     */
    private var noticeDismissJob: Job? = null
    // LAN 配对冲突时暂存的重试动作。
    internal var pendingConflictRetryAction: (() -> Unit)? = null
    /**
     * Loop started by bindSocket that pings every WS_PING_INTERVAL_MS and runs throttled HTTP
     * refreshes; rebinding the socket or a revocation cancels it.
     */
    private var pingJob: Job? = null
    /**
     * Backoff attempt counter passed to ConnectionPolicy.backoffMs and reconnectGivesOffline;
     * markConnected resets it to 0 after a successful connection.
     */
    internal var reconnectAttempt = 0
    /**
     * Pending delayed reconnect. While it is active, scheduleReconnect refuses to queue another
     * one, except for an immediate request when no connect currently holds the mutex.
     */
    private var reconnectJob: Job? = null
    /**
     * Debounce job launched when the socket closes while Online or Recovering; markConnected
     * cancels it once a connection is up again.
     */
    private var recoveringJob: Job? = null
    /**
     * Timer that hides the connected SAS banner after 4.5 s; a new banner or a manual dismiss
     * cancels it.
     */
    private var sasNoticeDismissJob: Job? = null
    /**
     * Time the event socket was first seen closed, or null while it is healthy. A non-null value
     * stops connect() from taking its already-online shortcut, and makes foregrounding reconnect
     * even when the state still says Online.
     */
    internal var socketDownSinceMs: Long? = null
    /**
     * The single timeline poller; opening another conversation, the new-chat landing, or closing
     * an inline view with no full-screen timeline cancels it.
     */
    private var timelinePollJob: Job? = null
    /**
     * Guards persistRequested and persistWritten. persist() numbers each request, and a write job
     * only saves when its number is above the last one written.
     */
    private val persistLock = Any()
    /**
     * Highest sequence number handed out by persist(); incremented under persistLock.
     */
    private var persistRequested = 0L
    /**
     * Sequence number of the snapshot last saved to disk; a write job with a number at or below
     * this skips saving.
     */
    private var persistWritten = 0L

    /**
     * Plain preferences for flags kept outside StoredState: auto_connect, account_login_requested
     * and the manually completed session ids. Mode 0 is Context.MODE_PRIVATE.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("qualatia_companion_prefs", 0)
    /**
     * Model preference store, exposed publicly for the screens; this class doesn't read it.
     */
    val modelPrefs = ModelPreferencesStore(application)
    /**
     * Disk store for StoredState; init loads it once, and after that only persist() writes it.
     */
    private val profiles = ProfileStore(application)
    /**
     * Access tokens keyed by host id. live() throws AuthRequiredException when the selected host
     * has none, and connect() treats a missing token as a revocation.
     */
    internal val credentials = CredentialStore(application)
    /**
     * Per-conversation event cache. attachConversation seeds an empty timeline from it,
     * syncConversationTimeline appends newly fetched events, and clearOfflineCache empties it.
     */
    internal val offline = OfflineStore(application)
    /**
     * Account service client. Its token alone decides the signed-in flag at start and gates
     * refreshAccount, syncAccountHosts and pushLocalHostsToAccount.
     */
    internal val accountRepo = QualaTiaAccountRepository(application)
    /**
     * Shared by api and pairingClient, so pairing and ordinary host requests go through the same
     * transport.
     */
    private val transport = OkHttpTransport()
    /**
     * Host API on the shared transport, used for every host request except side chats, which use
     * sideChatApi.
     */
    internal val api = HostApi(transport)

    /**
     * Heuristic: emulator build fingerprints contain "generic". On an emulator the LAN transport
     * counts as available and discovery runs in emulator mode.
     */
    internal fun isEmulator(): Boolean = Build.FINGERPRINT.contains("generic", ignoreCase = true)

    /**
     * Public so the screens can use the same pairing client that the coordinator below wraps.
     */
    val pairingClient = PairingClient(transport)
    /**
     * Redeems pairing invitations through pairingClient and api; redeemOrMerge is its only caller
     * here.
     */
    private val pairing = PairingCoordinator(pairingClient, api)
    /**
     * The single event socket. bindSocket reconnects it to each origin that connects successfully,
     * while forgetSelected, revocation and onCleared close it.
     */
    private val socket = EventSocket()
    /** In-memory timelines for opened conversations. */
    /** Every open live timeline session, keyed by conversation id. */
    /** Open conversation sessions, keyed by conversation id. */
    /** One reconciled timeline per conversation. */
    // —— 会话状态（折叠交给 shared EventFold）——
    internal val sessions = ConcurrentHashMap<String, TimelineSession>()
    /**
     * Maps subscription ids returned by socket.attach to conversation ids, so onEvent and
     * onSnapshot can route payloads; an unknown id falls back to the conversation open
     * full-screen.
     */
    private val subscriptions = ConcurrentHashMap<String, String>()
    /**
     * Serializes connect(). scheduleReconnect and the watchdog check isLocked so they neither
     * interrupt nor queue on top of a connect that is already running.
     */
    private val connectMutex = Mutex()
    // Raw account desktop list, kept so it can be re-correlated against newly discovered LAN hosts.
    // 当前展示的账号桌面列表。
    @Volatile internal var rawAccountDesktops: List<AccountDesktop> = emptyList()
    /** Lower-cased raw ids of desktops removed by the user. */
    // 用户在 UI 上删除的账号主机 id。
    private val removedAccountHostIds = ConcurrentHashMap.newKeySet<String>()

    // 连接诊断日志 + 终止事件通知去重用的 key 集。
    // In-memory connection event log; each entry is also written to logcat under "VxConn".
    private val connLog = ConnectionLog()
    /**
     * Each entry carries the connection state at logging time. For example "reconnect scheduled…"
     * logged while Offline is stored with a millisecond timestamp followed by "Offline reconnect
     * scheduled…".
     */
    internal fun connLog(msg: String, warn: Boolean = false) {
        val line = "${_state.value.connection} $msg"
        connLog.add("${System.currentTimeMillis()} $line")
        // warn selects the warning level instead of info; connect failures and socket closes use
        // it.
        if (warn) Log.w("VxConn", line) else Log.i("VxConn", line)
    }

    /**
     * Hosts for which the user declined the cloud fallback offer. connect() still reports the
     * LAN-only failure for them but stops proposing a fallback origin; accepting the fallback or a
     * later LAN connect removes the id.
     */
    private val declinedCloudFallbackHostIds = ConcurrentHashMap.newKeySet<String>()
    /** Event keys already notified, so a repeated load does not alert twice. */
    private val notifiedEventKeys = ConcurrentHashMap.newKeySet<String>()
    /** Conversation IDs already represented in this inbox snapshot. */
    internal val knownConversationIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * 记录哪些新会话 ID 是本机新建的。它们排除在新会话通知之外，
     * 避免手机自己创建的会话出现“已创建”噪音。
     */
    internal val locallyCreatedConversationIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Last seen in-flight flag per conversation. syncSessionAttentionAndLiveActivity compares it
     * with the current flag, and a true-to-false edge outside the first snapshot raises the
     * completion or failure alert.
     */
    internal val wasRunningByConversation = ConcurrentHashMap<String, Boolean>()
    /** Conversations whose first timeline snapshot has already been handled. */
    internal val initializedConversations = ConcurrentHashMap.newKeySet<String>()
    /**
     * Start time of the current live run per conversation. It is set on the first active sync,
     * feeds the island's startedAtMs and is removed by finishLiveActivity.
     */
    private val liveRunStartMsByConversation = ConcurrentHashMap<String, Long>()
    /**
     * Highest progress shown so far per conversation, so the island bar doesn't move backward when
     * a later stage estimates less; a conversation with no entry starts from 0.12.
     */
    private val livePeakProgressByConversation = ConcurrentHashMap<String, Float>()

    /**
     * The single mutable UI state. Writers use update or compareAndSet, so concurrent coroutines
     * changing different fields don't lose each other's changes.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * Startup order: register the network callback, load and migrate the stored profiles, build
     * the initial UiState, then start the account refresh and either a connect or a LAN discovery,
     * the watchdog, and finally wire the overlay callbacks to this instance.
     */
    init {
        registerNetworkCallback()
        var stored = profiles.load()
        // Migration rewrites legacy relay origins and default names. The lists are compared by
        // equality, so the store is rewritten only when at least one profile actually changed.
        val migratedProfiles = stored.profiles.map { migrateProfileOrigins(it) }
        if (migratedProfiles != stored.profiles) {
            stored = stored.copy(profiles = migratedProfiles)
            profiles.save(stored)
        }
        // Auto-connect defaults to on when the key has never been written.
        val autoConnect = prefs.getBoolean("auto_connect", true)
        // A null set from preferences becomes empty, and blank ids are dropped before they reach
        // the state.
        val manuallyCompletedSessionIDs =
            (prefs.getStringSet("qualatia.manuallyCompletedSessionIDs", emptySet()) ?: emptySet())
                .filter { !it.isBlank() }
                .toSet()
        // Falls back to the first profile when nothing was selected; null when there are no
        // profiles.
        val selectedHostId = stored.selectedHostId ?: stored.profiles.firstOrNull()?.hostId
        val selectedProfile = stored.profiles.firstOrNull { it.hostId == selectedHostId }
        // A stored account token alone marks the account as signed in here; refreshAccount below
        // confirms this or clears it.
        val hasAccountToken = accountRepo.token != null
        // Connection starts as Connecting only when a profile exists and auto-connect is on,
        // matching the connectSelected call below. A stored Ink accent is replaced by Blue when
        // loaded.
        _state.value = UiState(
            profiles = stored.profiles,
            selectedHostId = selectedHostId,
            connection = if (stored.profiles.isNotEmpty() && autoConnect) {
                ConnectionState.Connecting
            } else {
                ConnectionState.Offline
            },
            selectedProjectId = selectedProfile?.selectedProjectId,
            appearance = stored.appearance,
            accent = if (stored.accent == AccentChoice.Ink) AccentChoice.Blue else stored.accent,
            language = stored.language,
            confirmHighRiskApproval = stored.confirmHighRiskApproval,
            muteForegroundNotifications = stored.muteForegroundNotifications,
            customRelayOrigin = stored.customRelayOrigin,
            streamDisplay = stored.streamDisplay,
            notice = if (!autoConnect && stored.profiles.isNotEmpty()) "自动连接已关闭" else null,
            autoConnect = autoConnect,
            accountSignedIn = hasAccountToken,
            accountLoginRequested = prefs.getBoolean("account_login_requested", false),
            manuallyCompletedSessionIds = manuallyCompletedSessionIDs,
            route = Route.Conversations,
        )
        // Fetches the account overview, which on success also syncs account desktops and saved
        // hosts.
        if (hasAccountToken) {
            refreshAccount()
        }
        // With no profile, or with auto-connect off, LAN discovery runs instead so the chooser has
        // hosts to show.
        if (stored.profiles.isNotEmpty() && autoConnect) {
            connectSelected()
        } else {
            discoverHosts()
        }
        // The watchdog starts whatever the connection state is, so later failures are retried
        // every 5 s.
        startAutoReconnectLoop()
        // Route actions from the system island overlay back into this model.
        SystemIslandOverlayController.onDismissToast = { dismissAttentionToast() }
        SystemIslandOverlayController.onDismissIsland = { dismissLiveActivityOverlay() }
        // These callbacks are global on the overlay controller; onCleared sets each one back to
        // null so a cleared model isn't called.
        SystemIslandOverlayController.onRespondPermission = { convId, permId, optId ->
            respondToastPermission(convId, permId, optId)
        }
        SystemIslandOverlayController.onRespondQuestion = { convId, question, choice, fallbackText ->
            respondToastQuestion(convId, question, choice, fallbackText)
        }
        SystemIslandOverlayController.onSendQuickReply = { toast, text ->
            sendToastQuickReply(toast, text)
        }
    }

    /**
     * Updated by onAppForegroundChanged. It decides whether muted foreground notifications apply,
     * and it is passed to ConnectionPolicy.shouldRunHttpRefresh to throttle refreshes.
     */
    private var isAppInForeground = true

    /**
     * Separate flow for the handoff sheet; closeHandoff resets it to its defaults.
     */
    private val _handoff = MutableStateFlow(HandoffUiState())
    val handoff: StateFlow<HandoffUiState> = _handoff

    /** 侧聊状态，按会话 id 索引。 */
    // Dedicated client for side chats: short connect timeout, long read timeout.
    private val sideChatApi by lazy {
        // Built lazily on first use. The 200 s read timeout lets a side chat wait long for the
        // host's reply, while connecting still fails after 5 s.
        HostApi(
            OkHttpTransport(
                OkHttpClient.Builder()
                    .socketFactory(TcpNoDelaySocketFactory)
                    .connectTimeout(5L, TimeUnit.SECONDS)
                    .readTimeout(200L, TimeUnit.SECONDS)
                    .build()
            )
        )
    }
    /**
     * One running send job per conversation; abortSideChat and clearSideChat remove and cancel it.
     */
    private val sideChatJobs = ConcurrentHashMap<String, Job>()
    /**
     * Side chat state per conversation id; updateSideChat replaces one entry at a time.
     */
    private val _sideChats = MutableStateFlow<Map<String, SideChatUiState>>(emptyMap())
    val sideChats: StateFlow<Map<String, SideChatUiState>> = _sideChats

    // True on the emulator or when the active network is Wi-Fi, Ethernet or,
    // on Android 12+, USB.
    internal fun isLanTransportAvailable(): Boolean {
        if (isEmulator()) return true
        val cm = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // No active network, or no capabilities for it, counts as no LAN: discoverHosts then
        // clears the host list and connect() skips all LAN origins.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                caps.hasTransport(NetworkCapabilities.TRANSPORT_USB))
    }

    // Rewrites legacy relay origins to their current form, drops reachability
    // entries that end up with the same origin, and renames legacy default host
    // names. Returns the profile unchanged when nothing needed migrating.
    private fun migrateProfileOrigins(profile: HostProfile): HostProfile {
        val lastSuccessOrigin =
            profile.lastSuccessOrigin?.let { PairingClient.migrateLegacyRelayOrigin(it) }
        // distinctBy keeps the first entry for each origin, so when two legacy origins migrate to
        // the same value, the earlier entry's kind wins.
        val reachability = profile.reachability
            .map { it.copy(origin = PairingClient.migrateLegacyRelayOrigin(it.origin)) }
            .distinctBy { it.origin }
        val migratedName = when {
            // Only the first "QualaTia (" is replaced, so the rest is kept: "QualaTia (Mac)" becomes
            // "Dimo (Mac)".
            profile.name.startsWith("QualaTia (") -> profile.name.replaceFirst("QualaTia (", "Dimo (")
            profile.name == "QualaTia 电脑" -> "Dimo 电脑"
            profile.name == "QualaTia 桌面端" || profile.name == "QualaTia Desktop" ||
                profile.name.equals("Local Host", ignoreCase = true) -> "Dimo 桌面端"
            else -> profile.name
        }
        val nameChanged = migratedName != profile.name
        // Returning the same instance when nothing changed lets callers detect a migration with a
        // plain inequality check, as init and mergeRemoteAccountProfiles do.
        val changed =
            lastSuccessOrigin != profile.lastSuccessOrigin || reachability != profile.reachability || nameChanged
        return if (!changed) profile else profile.copy(
            name = migratedName,
            reachability = reachability,
            lastSuccessOrigin = lastSuccessOrigin,
        )
    }

    /**
     * Passes the account overview's assigned relay server and the repository default to
     * AccountDesktops.relayBase; syncAccountHosts uses the result when probing desktops.
     */
    private fun currentAccountRelayBase(overview: QualaTiaAccountOverview? = _state.value.accountOverview): String {
        return AccountDesktops.relayBase(
            overview?.assignedRelayServer,
            QualaTiaAccountRepository.DEFAULT_OFFICIAL_RELAY_BASE,
        )
    }

    /**
     * Lower-cased raw ids of the LAN hosts currently discovered, skipping cloud-service entries
     * and hosts without an id. A desktop whose id is in this set counts as online for filtering
     * and deduplication.
     */
    private fun currentOnlineLanHostIds(hosts: List<DiscoveredLanHost> = _state.value.discoveredHosts): Set<String> {
        return hosts
            .asSequence()
            .filterNot { it.isCloudService }
            .mapNotNull { host ->
                AccountDesktops.rawHostId(host.hostId ?: "").lowercase()
                    .takeIf { it.isNotEmpty() }
            }
            .toSet()
    }

    /**
     * Lower-cased raw ids of the paired profiles, excluding blank and placeholder ids;
     * deduplication uses them to mark desktops that are already paired.
     */
    private fun currentPairedHostIds(profiles: List<HostProfile> = _state.value.profiles): Set<String> {
        return profiles
            .asSequence()
            .map { AccountDesktops.rawHostId(it.hostId).lowercase() }
            .filter { it.isNotEmpty() && !AccountDesktops.isPlaceholderHostId(it) }
            .toSet()
    }

    // Hides desktops the user removed unless they are cloud-online or visible on
    // the LAN again (which clears the removal), then deduplicates the rest.
    internal fun filterAndDeduplicateAccountDesktops(
        desktops: List<AccountDesktop>,
        hosts: List<DiscoveredLanHost>,
        profiles: List<HostProfile>,
    ): List<AccountDesktop> {
        val onlineLanHostIds = currentOnlineLanHostIds(hosts)
        val desktopsWithDismissals = desktops.filter { desktop ->
            val rawHostId = AccountDesktops.rawHostId(desktop.hostId).lowercase()
            // Being visible cancels the user's earlier removal: the id leaves
            // removedAccountHostIds, so the desktop stays listed on later syncs even after it goes
            // offline.
            if (desktop.cloudOnline || rawHostId in onlineLanHostIds) {
                removedAccountHostIds.remove(rawHostId)
                return@filter true
            }
            rawHostId !in removedAccountHostIds
        }
        // Example: desktop A removed and offline, desktop B removed but discovered on the LAN. A
        // is hidden, B is kept and un-removed, and the result goes to AccountDesktops.deduplicate.
        return AccountDesktops.deduplicate(
            desktopsWithDismissals,
            onlineLanHostIds,
            currentPairedHostIds(profiles),
        )
    }

    internal fun scheduleReconnect(reason: String, immediate: Boolean = false) {
        // Without a selected profile there is nothing to reconnect to, so the request is ignored.
        if (selectedProfile() == null) return
        // 已有重连在排队,不重复排
        if (reconnectJob?.isActive == true) {
            // immediate 覆盖 backoff:取消 backoff 立即重连。
            // 但若当前有 connect() 正在执行(connectMutex 已锁),不打断。
            if (immediate && !connectMutex.isLocked) reconnectJob?.cancel() else return
        }
        // An immediate request skips backoff. Otherwise ConnectionPolicy.backoffMs picks the delay
        // from the attempt count and a random number in [0, 1).
        val delayMs =
            if (immediate) 0L
            else {
                ConnectionPolicy.backoffMs(attempt = reconnectAttempt, random01 = Math.random())
            }
        connLog("reconnect scheduled in ${delayMs}ms attempt=$reconnectAttempt reason=$reason")
        // The launched job calls the scheduleReconnect overload that takes a delay, not this one.
        // Keeping the job lets a later immediate request cancel the backoff wait.
        reconnectJob = viewModelScope.launch {
            scheduleReconnect(delayMs)
        }
    }

    /**
     * Runs after a connection succeeds: the pending reconnect and the recovering debounce are
     * cancelled, the attempt counter returns to 0, and the socket is marked healthy.
     */
    internal fun markConnected() {
        reconnectJob?.cancel()
        recoveringJob?.cancel()
        reconnectAttempt = 0
        socketDownSinceMs = null
        connLog("connected")
    }

    /**
     * Each new default network launches networkAvailableReconnect on the view-model scope. A
     * failed registration is swallowed and leaves networkCallback null, so onCleared has nothing
     * to unregister.
     */
    private fun registerNetworkCallback() {
        val cm = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return
        val cb =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    viewModelScope.launch { networkAvailableReconnect() }
                }
            }
        try {
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        } catch (_: Throwable) {}
    }

    /**
     * Closes the socket and unhooks the global overlay callbacks before the scope is cancelled, so
     * overlay actions can't reach a cleared model.
     */
    override fun onCleared() {
        socket.close()
        SystemIslandOverlayController.onDismissToast = null
        SystemIslandOverlayController.onDismissIsland = null
        SystemIslandOverlayController.onRespondPermission = null
        SystemIslandOverlayController.onRespondQuestion = null
        SystemIslandOverlayController.onSendQuickReply = null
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

    /**
     * Defaults to 2.8 s and clears both error and notice, whichever one is showing.
     */
    private fun scheduleAutoDismissNotice(delayMs: Long = 2_800) {
        noticeDismissJob?.cancel()
        noticeDismissJob =
            viewModelScope.launch {
                delay(delayMs)
                _state.update { it.copy(error = null, notice = null) }
            }
    }

    /**
     * A blank code shows nothing, and a blank host name gets a generic label. Each banner gets a
     * random id, and its 4.5 s timer only clears the banner that still carries that id, so an
     * older timer can't hide a newer banner.
     */
    fun presentConnectedSasNotice(hostName: String, sasCode: String) {
        val trimmed = sasCode.trim()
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

    /**
     * Pushes the live activity, the attention toast and its busy and error flags to the system
     * overlay. Call it after each change to those fields.
     */
    private fun syncSystemIslandOverlay() {
        val current = _state.value
        SystemIslandOverlayController.updateState(
            context = getApplication(),
            liveActivity = current.liveActivity,
            toast = current.activeAttentionToast,
            busy = current.attentionActionBusy,
            error = current.attentionActionError,
        )
    }

    /**
     * Foreground: reconnect at once if profiles exist, the link is not fully up and no re-auth is
     * needed, then drop the background guard card. Background: if there is no live activity,
     * refresh attention for the observed or first conversation, and if that still gives none, show
     * a placeholder guard activity.
     */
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
                // Positional arguments in TaskLiveActivityState order: thinking phase, guard title
                // and subtitle, 0.18 progress, 0 completed, 0 total, tool-row count as steps,
                // running, start time now.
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
        // Runs for both transitions, so the overlay matches the new state.
        syncSystemIslandOverlay()
    }

    /**
     * Stores the flag. Turning it on with profiles while not Online starts a connect right away;
     * turning it off doesn't disconnect, but the watchdog stops reconnecting.
     */
    fun setAutoConnect(enabled: Boolean) {
        prefs.edit().putBoolean("auto_connect", enabled).apply()
        _state.update { it.copy(autoConnect = enabled) }
        if (enabled && _state.value.profiles.isNotEmpty() && _state.value.connection != ConnectionState.Online) {
            connectSelected()
        }
    }

    fun confirmReplaceMobileDevice() {
        // The retry action is cleared before it runs, so a retry that conflicts again can store
        // its own action.
        val action = pendingConflictRetryAction
        pendingConflictRetryAction = null
        _state.update { it.copy(pendingConflictDeviceName = null) }
        action?.invoke()
    }

    /**
     * Drops the replace prompt and any background auto-connect flag; a sheet stuck in Connecting
     * returns to Choosing, while other stages are kept.
     */
    fun cancelReplaceMobileDevice() {
        pendingConflictRetryAction = null
        _state.update {
            it.copy(
                isAutoConnectingInBackground = false,
                pendingConflictDeviceName = null,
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

    fun confirmSwitchToCloudFallback() {
        // The pending fallback origin is appended as a published reachability entry (deduplicated
        // by origin). The profile is then saved and selected, and connect runs with
        // allowCloudSwitch so the LAN-only branch is skipped.
        val labels = _state.value.pendingCloudFallbackOrigin ?: return
        val profile = selectedProfile() ?: return
        declinedCloudFallbackHostIds.remove(profile.hostId)
        _state.update {
            it.copy(
                connectionFailureReason = null,
                pendingCloudFallbackOrigin = null
            )
        }
        val updatedProfile = profile.copy(
            reachability = (profile.reachability + StoredReachability(labels, "published")).distinctBy { it.origin }
        )
        upsertProfile(updatedProfile, select = true)
        viewModelScope.launch { connect(updatedProfile, allowCloudSwitch = true) }
    }

    fun cancelSwitchToCloudFallback() {
        // The refusal is remembered per host, so later LAN-only failures stop offering the
        // fallback.
        selectedProfile()?.let { declinedCloudFallbackHostIds.add(it.hostId) }
        _state.update { it.copy(connectionFailureReason = null, pendingCloudFallbackOrigin = null) }
    }

    /**
     * Every 5 s, if auto-connect is on, profiles exist, no sheet connect is running, no reconnect
     * is queued and the mutex is free, an Offline or HostSleeping state schedules a backoff
     * reconnect. A revoked host or an unanswered cloud fallback offer is left alone.
     */
    private fun startAutoReconnectLoop() {
        autoReconnectJob?.cancel()
        autoReconnectJob = viewModelScope.launch {
            while (isActive) {
                delay(5_000L)
                val s = _state.value
                val connectActive = s.desktopConnect?.stage is DesktopConnectStage.Connecting ||
                    s.desktopConnect?.stage is DesktopConnectStage.AwaitingApproval
                if (s.profiles.isNotEmpty() && s.autoConnect && !connectActive) {
                    val jobIdle = reconnectJob?.isActive != true
                    if (jobIdle && !connectMutex.isLocked) {
                        val hostSleeping = s.connection == ConnectionState.HostSleeping
                        val needsRecovery = s.connection == ConnectionState.Offline ||
                            hostSleeping
                        // Compares against the reason text that handleForcedOfflineByRevocation
                        // writes, so a host whose access was revoked isn't retried.
                        val permanentlyDenied = s.connectionFailureReason ==
                            "连接授权已失效"
                        val cloudPending = s.pendingCloudFallbackOrigin != null
                        if (needsRecovery && !permanentlyDenied && !cloudPending) {
                            scheduleReconnect("watchdog")
                        }
                    }
                }

                // Keep the desktop list fresh while the user is on the chooser stage.
                if (s.desktopConnect?.stage == DesktopConnectStage.Choosing &&
                    s.discoveredHosts.isEmpty() && !s.discoveringHosts && isLanTransportAvailable()
                ) {
                    discoverHosts()
                }
            }
        }
    }

    fun discoverHosts() {
        // Without LAN transport the host list is cleared and the account desktops are re-filtered
        // against an empty host list, so LAN-only visibility no longer saves a removed desktop.
        if (!isLanTransportAvailable()) {
            // No LAN transport: skip discovery and correlate account desktops against no hosts.
            _state.update { s ->
                val accountDesktops = if (rawAccountDesktops.isEmpty() && s.accountDesktops.isEmpty())
                    s.accountDesktops
                else
                    filterAndDeduplicateAccountDesktops(rawAccountDesktops.ifEmpty { s.accountDesktops }, emptyList(), s.profiles)
                s.copy(
                    discoveredHosts = emptyList(),
                    discoveringHosts = false,
                    accountDesktops = accountDesktops
                )
            }
            return
        }
        // Stops overlapping scans while one is marked as running.
        if (_state.value.discoveringHosts) return
        val onEmulator = isEmulator()
        viewModelScope.launch {
            _state.update { it.copy(discoveringHosts = true) }
            // The scan runs on IO; onEmulator is read first on the caller's thread.
            val hosts = withContext(Dispatchers.IO) { CompanionModelDiscoverHosts(onEmulator).run() }
            _state.update { s ->
                val accountDesktops = if (rawAccountDesktops.isEmpty() && s.accountDesktops.isEmpty())
                    s.accountDesktops
                else
                    filterAndDeduplicateAccountDesktops(rawAccountDesktops.ifEmpty { s.accountDesktops }, hosts, s.profiles)

                val sheet = s.desktopConnect
                // If the sheet's selected desktop vanished after filtering, the selection moves to
                // the first remaining desktop, or null.
                val updatedSheet = if (sheet?.selectedHostId != null && accountDesktops.none { it.hostId == sheet.selectedHostId }) {
                    sheet.copy(selectedHostId = accountDesktops.firstOrNull()?.hostId)
                } else {
                    sheet
                }

                s.copy(
                    discoveringHosts = false,
                    discoveredHosts = hosts,
                    accountDesktops = accountDesktops,
                    desktopConnect = updatedSheet
                )
            }
        }
    }

    fun openDesktopConnect() {
        connectPollJob?.cancel()
        // Signed in with no cached desktops: show Syncing; otherwise go straight to Choosing
        // with the cached list while the account refreshes in the background.
        val accountSignedIn = _state.value.accountSignedIn
        // Signed in with no cached desktops: the sheet starts in Syncing, and syncAccountHosts
        // moves it to Choosing or Failed when the refresh ends.
        val initialStage = if (accountSignedIn && _state.value.accountDesktops.isEmpty()) {
            DesktopConnectStage.Syncing
        } else {
            DesktopConnectStage.Choosing
        }
        // Preselects the first cached desktop, or null when there is none.
        val selectedHostId = _state.value.accountDesktops.firstOrNull()?.hostId
        _state.update {
            it.copy(
                desktopConnect = DesktopConnectSheet(
                    stage = initialStage,
                    selectedHostId = selectedHostId
                ),
            )
        }
        if (accountSignedIn) {
            refreshAccount()
        }
        // Discovery runs whether or not an account is signed in, so LAN hosts can fill the chooser
        // too.
        discoverHosts()
    }

    fun dismissDesktopConnect() {
        connectPollJob?.cancel()
        connectPollJob = null
        _state.update {
            it.copy(
                desktopConnect = null,
            )
        }
    }

    fun selectAccountDesktop(hostId: String) {
        // Also moves a Failed or other stage back to Choosing; does nothing when the sheet is
        // closed.
        _state.update { s ->
            s.copy(desktopConnect = s.desktopConnect?.copy(
                stage = DesktopConnectStage.Choosing,
                selectedHostId = hostId
            ))
        }
    }

    /** Deletes a desktop from the signed-in account. Removes it from UI state right away
     * and deletes its host config in the background. */
    fun removeAccountDesktop(desktop: AccountDesktop) {
        val raw = AccountDesktops.rawHostId(desktop.hostId)
        // The lower-cased id is what filterAndDeduplicateAccountDesktops checks, so the desktop
        // stays hidden on later syncs until it is online again.
        removedAccountHostIds.add(raw.lowercase(Locale.ROOT))

        // Optimistic removal before the network round-trip.
        rawAccountDesktops = rawAccountDesktops.filterNot {
            AccountDesktops.rawHostId(it.hostId).equals(raw, ignoreCase = true)
        }
        // The desktop is removed from both the raw and the shown lists before the host-config
        // deletion, so the UI updates without waiting for the network.
        _state.update { s ->
            val desktops = s.accountDesktops.filterNot {
                AccountDesktops.rawHostId(it.hostId).equals(raw, ignoreCase = true)
            }
            // Keep the sheet's selection if it still exists, otherwise fall back to the first desktop.
            val sheet = s.desktopConnect?.let { connect ->
                val selected = connect.selectedHostId
                connect.copy(
                    selectedHostId =
                        if (selected != null && desktops.any { it.hostId == selected }) {
                            selected
                        } else {
                            desktops.firstOrNull()?.hostId
                        },
                )
            }
            s.copy(accountDesktops = desktops, desktopConnect = sheet)
        }

        viewModelScope.launch {
            // The deletion runs in the background and its result isn't checked here.
            accountRepo.deleteHostConfig(raw)
        }
    }

    fun retryDesktopConnect() {
        // Only acts in the Failed stage; a failure that has no retry target reopens the sheet from
        // scratch.
        val stage = _state.value.desktopConnect?.stage as? DesktopConnectStage.Failed ?: return
        val target = stage.retryTarget
        if (target != null) {
            connectDesktopTarget(target)
        } else {
            openDesktopConnect()
        }
    }

    /** LAN origin when this account desktop is also discovered locally. */
    fun lanOriginFor(desktop: AccountDesktop): String? =
        _state.value.discoveredHosts.firstOrNull { h ->
            !h.isCloudService &&
                AccountDesktops.rawHostId(h.hostId ?: "").equals(desktop.hostId, ignoreCase = true)
        }?.origin

    /** Connects the account desktop selected in the desktop connect sheet, or the first one. */
    fun connectSelectedAccountDesktop() {
        // Uses the sheet's selection, else the first desktop. If the selected id is no longer
        // listed, the first desktop is used; with no desktops nothing happens.
        val s = _state.value
        val selected = s.desktopConnect?.selectedHostId
            ?: s.accountDesktops.firstOrNull()?.hostId
        val desktop = s.accountDesktops.firstOrNull { it.hostId == selected }
            ?: s.accountDesktops.firstOrNull()
            ?: return
        connectDesktopTarget(DesktopConnectTarget.Account(desktop))
    }

    /** Connects a discovered LAN host from the desktop connect sheet. */
    fun connectLanHostInSheet(host: DiscoveredLanHost) {
        connectDesktopTarget(DesktopConnectTarget.Lan(host))
    }

    /**
     * Reuses the open sheet or creates one preselecting the target's desktop.
     */
    internal fun connectDesktopTargetSetStage(
        target: DesktopConnectTarget,
        stage: DesktopConnectStage,
    ) {
        // For an account target, a newly created sheet preselects that desktop; for a LAN target
        // it preselects the first account desktop.
        _state.update { s ->
            val current = s.desktopConnect
                ?: DesktopConnectSheet(
                    selectedHostId =
                        when (target) {
                            is DesktopConnectTarget.Account ->
                                target.desktop.hostId
                            else -> s.accountDesktops.firstOrNull()?.hostId
                        },
                )
            s.copy(
                desktopConnect = current.copy(stage = stage),
            )
        }
    }

    /**
     * Connects to one desktop and polls until its session is up.
     *
     * [replaceExistingMobile] is only set true after the user confirms in the UI.
     */
    fun connectDesktopTarget(
        target: DesktopConnectTarget,
        replaceExistingMobile: Boolean = false,
        silentUntilNeeded: Boolean = false,
    ) {
        // Cancels any running connect flow first. silentUntilNeeded is passed on to
        // connectDesktopTargetBlock; the background auto-connect after an account sync sets it.
        connectPollJob?.cancel()
        connectPollJob =
            viewModelScope.launch {
                connectDesktopTargetBlock(silentUntilNeeded, target, replaceExistingMobile)
            }
    }

    fun connectLanHostInline(host: DiscoveredLanHost, replaceExistingMobile: Boolean = false) {
        // Restarting cancels a previous inline attempt, including its approval polling.
        lanSasPollJob?.cancel()
        lanSasPollJob =
            viewModelScope.launch {
                _state.update {
                    it.copy(error = null, lanSasState = LanSasInlineState.Connecting(host))
                }
                val origin =
                    runCatching { HostOrigin.parse(host.origin) }.getOrNull()
                if (origin == null) {
                    _state.update { it.copy(error = "无效的电脑地址", lanSasState = null) }
                    return@launch
                }
                // The account token, which may be null, goes with the request;
                // requestLanHostConnect runs on IO and either returns a pending approval or fails.
                val token = accountRepo.token
                val pending =
                    withContext(Dispatchers.IO) {
                        requestLanHostConnect(this@CompanionModel, token, origin, replaceExistingMobile)
                    }.getOrElse { e ->
                        _state.update { it.copy(lanSasState = null) }
                        // 设备冲突时暂存替换重试，并记录已有设备名。
                        if (e is MobileDeviceConflictException) {
                            pendingConflictRetryAction = { connectLanHostInline(host, replaceExistingMobile = true) }
                            _state.update {
                                it.copy(pendingConflictDeviceName = e.existingDeviceName)
                            }
                            return@launch
                        }
                        // Any other failure goes to fail(), which shows an error notice or, for
                        // auth errors, forces the host offline.
                        return@launch fail(e)
                    }
                // Approval can arrive in the first response; then the SAS prompt and polling are
                // skipped.
                if (pending.status == "approved" && pending.credential != null) {
                    finishInlineApproved(host, origin, pending.credential!!, pending.hostId, pending.hostName, pending.sasCode)
                    return@launch
                }
                val displayName = pending.hostName?.takeIf { it.isNotBlank() } ?: host.displayName
                _state.update {
                    it.copy(
                        lanSasState =
                            LanSasInlineState.AwaitingApproval(
                                host = host,
                                sasCode = pending.sasCode,
                                hostName = displayName,
                            ),
                    )
                }
                // Polls every 1.2 s until the host answers approved, rejected or expired. Other
                // statuses and a null result keep polling, and the loop ends only then or when the
                // job is cancelled.
                while (isActive) {
                    delay(1200)
                    val result = withContext(Dispatchers.IO) { pollLanHostConnect(this@CompanionModel, origin, pending) }
                    when (result?.status) {
                        "approved" -> {
                            // Approved but no credential yet: keep polling instead of finishing.
                            val cred = result.credential ?: continue
                            val name = result.hostName ?: pending.hostName
                            // A blank SAS code in the poll result falls back to the code from the
                            // first response.
                            val sas = result.sasCode.ifBlank { pending.sasCode }
                            finishInlineApproved(host, origin, cred, result.hostId, name, sas)
                            return@launch
                        }

                        "rejected" -> {
                            _state.update { it.copy(error = "电脑端已拒绝连接", lanSasState = null) }
                            return@launch
                        }

                        "expired" -> {
                            _state.update { it.copy(error = "确认超时，请重试", lanSasState = null) }
                            return@launch
                        }
                    }
                }
            }
    }

    fun cancelLanHostInline() {
        lanSasPollJob?.cancel()
        lanSasPollJob = null
        _state.update { it.copy(lanSasState = null) }
    }

    private suspend fun finishInlineApproved(
        host: DiscoveredLanHost,
        origin: HostOrigin,
        credential: dev.qualatia.remote.v1.DeviceCredential,
        hostId: String,
        hostName: String?,
        sasCode: String,
    ) {
        // Stable id: the host's reported id, else the discovered host id, else "host:" plus the
        // origin's hash code. For example an origin whose hash is 12345 gives "host:12345". The
        // token is stored before the profile, so the connect below finds it.
        val stableId = hostId.takeIf { it.isNotBlank() } ?: host.hostId.orEmpty().ifBlank { "host:${origin.value.hashCode()}" }
        credentials.put(stableId, credential.access_token)
        val profile =
            HostProfile(
                hostId = stableId,
                name = hostName?.takeIf { it.isNotBlank() } ?: host.displayName,
                deviceId = credential.device_id,
                reachability = listOf(StoredReachability(origin.value, if (host.isCloudService) "published" else "lan")),
                lastSuccessOrigin = origin.value,
                lastSyncAt = System.currentTimeMillis(),
            )
        // Saving also selects the profile and, when signed in, pushes the hosts to the account.
        upsertProfile(profile, select = true)
        setAccountLoginRequested(false)
        _state.update { it.copy(error = null, lanSasState = null, route = Route.Conversations) }
        presentConnectedSasNotice(profile.name, sasCode)
        // The second argument is allowCloudSwitch, set for cloud-service hosts.
        connect(profile, host.isCloudService)
    }

    fun selectProject(projectId: String) {
        val profile = selectedProfile() ?: return
        // The project is stored on the profile, so reselecting this host later restores it.
        upsertProfile(profile.copy(selectedProjectId = projectId), true)
        _state.update {
            it.copy(
                selectedProjectId = projectId,
                route = Route.Conversations,
            )
        }
        viewModelScope.launch {
            try {
                loadConversations()
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun selectProjectInPlace(projectId: String?) {
        val profile = selectedProfile() ?: return
        // Unlike selectProject this keeps the current route and accepts a null project.
        upsertProfile(profile.copy(selectedProjectId = projectId), true)
        _state.update {
            it.copy(
                selectedProjectId = projectId,
            )
        }
        viewModelScope.launch {
            try {
                loadConversations()
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun loadCatalogSilent() {
        // Fetches the catalog and, through fetchCatalog, the conversation list; any error goes to
        // fail().
        viewModelScope.launch {
            try {
                fetchCatalog()
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun query(value: String) { _state.update { it.copy(query = value) } }
    fun queryProject(value: String) { _state.update { it.copy(projectQuery = value) } }
    fun setSinceDays(days: Int) {
        // Clamps to 1..90 days; for example 120 becomes 90. Resetting the seed flag keeps
        // conversations that enter the wider window from being announced as new.
        _state.update { it.copy(sinceDays = days.coerceIn(1, 90)) }
        didSeedKnownConversations = false
        refreshConversations()
    }
    fun refreshCurrent() {
        loadCatalogSilent()
        refreshConversations()
    }
    fun go(route: Route) { _state.update { it.copy(error = null, route = route) } }
    fun dismissNotice() {
        noticeDismissJob?.cancel()
        _state.update { it.copy(error = null, notice = null) }
    }
    fun clearOfflineCache() {
        // Only the on-disk event cache is cleared; sessions already in memory keep their rows.
        offline.clear()
        _state.update { it.copy(notice = "已清除本机缓存") }
        scheduleAutoDismissNotice(2500)
    }
    fun setMonitor(enabled: Boolean) { _state.update { it.copy(monitor = enabled) } }

    /**
     * Each settings setter updates the state first, then persists the same change through a
     * StoredState transform.
     */
    fun setAppearance(appearance: Appearance) {
        _state.update { it.copy(appearance = appearance) }
        persist { it.copy(appearance = appearance) }
    }

    fun setLanguage(language: AppLanguage) {
        _state.update { it.copy(language = language) }
        persist { it.copy(language = language) }
    }

    fun setConfirmHighRiskApproval(enabled: Boolean) {
        _state.update { it.copy(confirmHighRiskApproval = enabled) }
        persist { it.copy(confirmHighRiskApproval = enabled) }
    }

    fun setMuteForegroundNotifications(enabled: Boolean) {
        _state.update { it.copy(muteForegroundNotifications = enabled) }
        persist { it.copy(muteForegroundNotifications = enabled) }
    }

    fun setCustomRelayOrigin(raw: String) {
        val normalized = normalizeCustomRelayOrigin(raw)
        _state.update { it.copy(customRelayOrigin = normalized) }
        persist { it.copy(customRelayOrigin = normalized) }
    }

    // Strips surrounding blanks and trailing slashes; assumes https when no scheme is given.
    private fun normalizeCustomRelayOrigin(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        if (trimmed.isEmpty()) return ""
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        return "https://$trimmed"
    }

    private fun notifyAlertIfAllowed(
        notificationKey: String,
        title: String,
        body: String,
        conversationId: String?,
        actions: List<SystemNotificationAction> = emptyList(),
    ) {
        // Only the system notification is dropped, and only when the app is in the foreground with
        // muting on; callers raise the in-app toast separately.
        if (isAppInForeground && _state.value.muteForegroundNotifications) return
        SystemNotifier.notifyAlert(
            context = getApplication(),
            notificationKey = notificationKey,
            title = title,
            body = body,
            conversationId = conversationId,
            actions = actions,
        )
    }

    fun setAccent(accent: AccentChoice) {
        _state.update { it.copy(accent = accent) }
        persist { it.copy(accent = accent) }
    }

    fun setStreamDisplay(prefs: StreamDisplayPrefs) {
        _state.update { it.copy(streamDisplay = prefs) }
        persist { it.copy(streamDisplay = prefs) }
    }

    fun connectSelected() {
        // connect() serializes overlapping calls through its mutex.
        val profile = selectedProfile() ?: return
        viewModelScope.launch { connect(profile) }
    }

    fun selectHost(hostId: String) {
        // Switching host clears the list, returns to folders and reconnects; reselecting the same
        // host only reconnects when it isn't Online.
        val changedHost = hostId != _state.value.selectedHostId
        val wasOnline = _state.value.connection == ConnectionState.Online
        if (changedHost) didSeedKnownConversations = false
        persist { it.copy(selectedHostId = hostId) }
        val profile = _state.value.profiles.firstOrNull { it.hostId == hostId }
        _state.update { current ->
            current.copy(
                selectedHostId = hostId,
                selectedProjectId = profile?.selectedProjectId,
                conversations = if (changedHost) emptyList() else current.conversations,
                route = if (changedHost) Route.Folders else current.route,
            )
        }
        if (changedHost || !wasOnline) connectSelected()
    }

    fun pairFromRaw(
        raw: String,
        replaceExistingMobile: Boolean = false,
        nodePreference: CloudNodePreference? = null,
    ) {
        // With a custom relay set and an account signed in, the first call only stores the raw
        // invitation and waits for a node choice; confirmPendingNodeChoice then calls back with
        // the chosen preference.
        val customNodeConfigured = _state.value.customRelayOrigin.isNotBlank() && _state.value.accountSignedIn
        if (nodePreference == null && customNodeConfigured) {
            _state.update {
                it.copy(pendingQrNodeChoiceRaw = raw)
            }
            return
        }
        val effectivePreference = nodePreference ?: CloudNodePreference.Auto
        viewModelScope.launch {
            _state.update {
                it.copy(
                    pairing = true,
                    error = null,
                    pendingQrNodeChoiceRaw = null,
                )
            }
            runCatching {
                val invitation = applyNodePreference(PairingInvitationParser.parse(raw), effectivePreference)
                redeemOrMerge(invitation, replace = replaceExistingMobile)
            }.onFailure { error ->
                if (error is MobileDeviceConflictException) {
                    pendingConflictRetryAction = {
                        pairFromRaw(raw, replaceExistingMobile = true, nodePreference = effectivePreference)
                    }
                    _state.update {
                        it.copy(
                            error = null,
                            pairing = false,
                            pendingConflictDeviceName = error.existingDeviceName,
                        )
                    }
                    // pairing is already cleared above; returning skips the shared reset and leaves
                    // no error.
                    return@launch
                } else {
                    fail(error)
                }
            }
            // Reached after success and after any failure other than a device conflict.
            _state.update { it.copy(pairing = false) }
        }
    }

    fun confirmPendingNodeChoice(preference: CloudNodePreference) {
        // Clears the pending choice first, so the nested pairFromRaw call can't store it again.
        val raw = _state.value.pendingQrNodeChoiceRaw ?: return
        _state.update { it.copy(pendingQrNodeChoiceRaw = null) }
        pairFromRaw(raw, replaceExistingMobile = false, nodePreference = preference)
    }

    fun cancelPendingNodeChoice() {
        _state.update { it.copy(pendingQrNodeChoiceRaw = null) }
    }

    // With the custom node chosen, its origin goes first and the built-in cloud relays are dropped.
    private fun applyNodePreference(
        invitation: PairingInvitation,
        preference: CloudNodePreference,
    ): PairingInvitation {
        val custom = normalizeCustomRelayOrigin(_state.value.customRelayOrigin)
        if (preference != CloudNodePreference.CustomNode || custom.isEmpty()) return invitation
        val base = if (custom.contains("/t/")) {
            custom
        } else {
            val cloudHostId = invitation.hostId
            if (cloudHostId.isNullOrBlank()) custom
            else "${custom}/t/${cloudHostId}"
        }
        val customTarget = runCatching {
            ReachabilityTarget(origin = HostOrigin.parse(base), kind = "published")
        }.getOrNull() ?: return invitation
        // Also drops an entry equal to the custom origin, so that origin appears exactly once, at
        // the front.
        val existingWithoutDuplicate = invitation.reachability
            .filterNot { it.origin.value.contains("cloud-relay-a.example") || it.origin.value.contains("cloud-relay-b.example") }
            .filterNot { it.origin.value == customTarget.origin.value }
        return invitation.copy(
            reachability = listOf(customTarget) + existingWithoutDuplicate,
        )
    }

    fun pairManual(origin: String, token: String, replaceExistingMobile: Boolean) {
        // A code that looks like a full invitation is parsed and redeemed directly. Any other text
        // is treated as a short code and tried against an ordered set of candidate origins: the
        // typed origin, rendezvous results, discovered LAN hosts, the active origin, then the
        // last-success origins of known profiles.
        viewModelScope.launch {
            _state.update { it.copy(error = null, pairing = true) }
            runCatching {
                val code = token.trim()
                if (code.startsWith("qualatia-pairing:") || code.startsWith("dimo-pairing:") || code.startsWith("{")) {
                    val invitation = PairingInvitationParser.parse(code)
                    redeemOrMerge(invitation, replaceExistingMobile)
                    return@runCatching
                }
                // Candidate origins, in priority order: the typed origin first.
                val orderedCandidates = LinkedHashSet<String>()
                origin.trim().ifEmpty { null }?.let {
                    orderedCandidates.add(PairingClient.migrateLegacyRelayOrigin(it))
                }
                // Last successful origins of the known profiles.
                val nearEndpoints = _state.value.profiles
                    .mapNotNull { it.lastSuccessOrigin }
                    .map { PairingClient.migrateLegacyRelayOrigin(it) }

                // The rendezvous lookup gets the code and the known endpoints and runs on IO.
                val rendezvousOrigins = withContext(Dispatchers.IO) { codeRendezvousLookup(code, nearEndpoints) }
                rendezvousOrigins
                    .mapTo(orderedCandidates) { PairingClient.migrateLegacyRelayOrigin(it) }

                val lanAvailable = isLanTransportAvailable()
                if (lanAvailable) {
                    for (lhost in _state.value.discoveredHosts) {
                        orderedCandidates.add(lhost.origin)
                    }
                }
                val activeAfterHot = _state.value.activeOrigin?.takeIf { rawOrigin -> rawOrigin.isNotBlank() }
                if (activeAfterHot != null) {
                    orderedCandidates.add(PairingClient.migrateLegacyRelayOrigin(activeAfterHot))
                }
                nearEndpoints.forEach { orderedCandidates.add(it) }

                // Nothing known yet: fall back to a LAN scan.
                if (orderedCandidates.isEmpty() && lanAvailable) {
                    val isEmulator = isEmulator()
                    for (lh in withContext(Dispatchers.IO) { autoFoundLanHosts(isEmulator) }) {
                        orderedCandidates.add(lh.origin)
                    }
                }

                // Origins that can't be parsed are skipped without an error.
                val targetsForMobile = buildList {
                    for (u in orderedCandidates) {
                        runCatching {
                            add(ReachabilityTarget(origin = HostOrigin.parse(u), kind = "manual"))
                        }
                    }
                }
                if (targetsForMobile.isEmpty()) error("未发现在线电脑，请先确认电脑端在线")

                // The code is upper-cased; host id and pairing id stay null because only the short
                // code is known.
                val invitation = PairingInvitation(
                    hostId = null, preset = null, pairingId = null,
                    expiresAt = null, pairingToken = code.uppercase(), reachability = targetsForMobile,
                )
                redeemOrMerge(invitation, replaceExistingMobile)
            }.onFailure { e ->
                if (e is MobileDeviceConflictException) {
                    // Ask the user to confirm replacing the existing device, then retry.
                    pendingConflictRetryAction = { pairManual(origin, token, true) }
                    _state.update {
                        it.copy(error = null, pairing = false, pendingConflictDeviceName = e.existingDeviceName)
                    }
                    return@launch
                }
                fail(e)
            }
            _state.update { it.copy(pairing = false) }
        }
    }

    fun forgetSelected() {
        val p = selectedProfile() ?: return
        viewModelScope.launch {
            // The socket is closed before the revoke and the state changes, so no events for the
            // forgotten host arrive afterwards (its revoked socket would take the next host offline).
            socket.close()
            // Revoke on the host we last reached.
            val token = credentials.get(p.hostId)
            // The revoke goes to the last successful origin, else the first stored one. It is
            // skipped when token or origin is missing, and its failure is ignored.
            val base = p.lastSuccessOrigin
                ?: p.reachability.firstOrNull()?.origin
            if (!token.isNullOrBlank() && !base.isNullOrBlank()) {
                runCatching {
                    withContext(Dispatchers.IO) {
                        revokeSelected(this@CompanionModel, base, token, p)
                    }
                }
            }
            // The token is dropped before the state changes, so a later connect to this id finds
            // none.
            credentials.remove(p.hostId)
            // Drop the profile locally whether revoke succeeded or not.
            val remaining = _state.value.profiles.filter { it.hostId != p.hostId }
            didSeedKnownConversations = false
            persist {
                it.copy(
                    selectedHostId = remaining.firstOrNull()?.hostId,
                    profiles = remaining,
                )
            }
            // Remove this saved host from the signed-in QualaTia account list.
            if (_state.value.accountSignedIn) {
                // Clearing the signature makes the next push send the reduced list even if an
                // identical list was pushed before.
                lastPushedSavedHostsSignature = null
                runCatching {
                    // A failure removing the account entry is ignored.
                    accountRepo.deleteSavedHost(
                        profileId = p.deviceId.ifBlank { p.hostId },
                        hostId = AccountDesktops.rawHostId(p.hostId).ifBlank { p.hostId },
                        origin = base ?: "",
                    )
                }
            }
            _state.update {
                it.copy(
                    profiles = remaining,
                    selectedHostId = remaining.firstOrNull()?.hostId,
                    connection = if (remaining.isEmpty()) ConnectionState.Offline else ConnectionState.Connecting,
                    conversations = emptyList(),
                    timeline = null,
                    route = if (remaining.isEmpty()) Route.Conversations else Route.Folders,
                )
            }
            // Reconnect only after the UI state has switched.
            if (remaining.isNotEmpty()) {
                connectSelected()
            }
        }
    }

    fun openNewChatLanding() {
        // Stops polling and clears the timeline; an inline conversation id, if set, is left as is.
        timelinePollJob?.cancel()
        _state.update {
            it.copy(
                route = Route.NewThread,
                timeline = null,
            )
        }
    }

    /** Conversation open in the full-screen timeline, else the inline one. */
    internal fun currentObservedConversationId(): String? =
        (_state.value.route as? Route.Timeline)?.conversationId ?: activeInlineConversationId

    /** Opens this conversation full-screen. */
    fun openConversation(id: String) {
        // Clearing the inline id makes the route's conversation the observed one. A cached
        // snapshot is shown at once while attach and the poller bring it up to date.
        activeInlineConversationId = null
        _state.update {
            it.copy(
                route = Route.Timeline(id),
                timeline = sessions[id]?.snapshot(),
            )
        }
        viewModelScope.launch { attachConversation(id) }
        startTimelinePoller(id)
    }

    /** Opens this conversation inline, keeping the current route. */
    fun openInlineConversation(id: String) {
        // The route stays unchanged; publishTimeline and the poller follow this id through
        // currentObservedConversationId.
        activeInlineConversationId = id
        _state.update {
            it.copy(
                timeline = sessions[id]?.snapshot(),
            )
        }
        viewModelScope.launch { attachConversation(id) }
        startTimelinePoller(id)
    }

    fun closeInlineConversation() {
        val inlineId = activeInlineConversationId
        activeInlineConversationId = null
        // Only tear down when no full-screen timeline still needs the session.
        if ((_state.value.route as? Route.Timeline)?.conversationId == null && inlineId != null) {
            timelinePollJob?.cancel()
            _state.update { it.copy(timeline = null) }
        }
    }

    // The timeline poller and the conversation actions (refresh, create, pin, archive) that run in
    // the view model scope.
    private fun startTimelinePoller(id: String) {
        timelinePollJob?.cancel()
        timelinePollJob =
            viewModelScope.launch {
                // The loop condition rechecks the observed id, so a poller for a conversation that
                // is no longer shown exits on its own even if it wasn't cancelled.
                delay(800L)
                while (isActive && currentObservedConversationId() == id) {
                    val session = sessions[id]
                    // Active means a turn is in flight, the optimistic thinking window from a send
                    // is still open, or the post-send boost hasn't expired; active rounds force a
                    // full rows fetch.
                    val active =
                        session?.inFlightTurnId != null ||
                            (session?.optimisticThinkingUntilMs ?: 0L) > System.currentTimeMillis() ||
                            System.currentTimeMillis() < boostPollingUntil
                    // Sync errors are ignored here; the next round retries.
                    try {
                        syncConversationTimeline(id, forceRows = active)
                    } catch (_: Throwable) {
                    }
                    if (active) {
                        // Active cadence: one sync roughly every 900 ms plus the request time.
                        delay(900L)
                    } else {
                        // Short bursts of polls while the conversation stays quiet.
                        var bursts = 0
                        // Quiet cadence: up to 8 checks 450 ms apart (about 3.6 s) before the next
                        // sync, leaving early when a turn starts or the boost is set.
                        while (bursts < 8 && isActive && currentObservedConversationId() == id) {
                            val current = sessions[id]
                            val stillQuiet = current?.inFlightTurnId == null && System.currentTimeMillis() >= boostPollingUntil
                            if (!stillQuiet) break
                            delay(450L)
                            bursts++
                        }
                    }
                }
            }
    }

    fun refreshConversations() {
        viewModelScope.launch {
            try {
                loadConversations()
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun createConversation(
        workspaceId: String,
        agentId: String,
        title: String,
        prompt: String = "",
        modeId: String? = null,
        config: Map<String, String> = emptyMap(),
    ) {
        if (!_state.value.connection.allowsWrites) {
            return
        }
        viewModelScope.launch {
            // Runs CompanionModelCreateConversation with this model, which receives all the
            // arguments.
            CompanionModelCreateConversation(
                workspaceId = workspaceId,
                agentId = agentId,
                title = title,
                prompt = prompt,
                modeId = modeId,
                config = config,
                model = this@CompanionModel,
            ).run()
        }
    }

    fun pinConversation(conversationId: String, pinned: Boolean) {
        if (!_state.value.connection.allowsWrites) {
            return
        }
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    // After the host call the list is reloaded, so the pin appears only once the
                    // host has accepted it.
                    pinConversationOnHost(origin, token, conversationId, pinned)
                }
                loadConversations()
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun archiveConversation(conversationId: String) {
        if (!_state.value.connection.allowsWrites) {
            return
        }
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    archiveConversationOnHost(origin, token, conversationId)
                }
                loadConversations()
                // Leaves the timeline only when the archived conversation is the one open
                // full-screen.
                if ((_state.value.route as? Route.Timeline)?.conversationId == conversationId) {
                    _state.update { it.copy(route = Route.Conversations) }
                }
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun deleteConversation(conversationId: String) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    CompanionModelDeleteConversation(this@CompanionModel, origin, token, conversationId).run()
                }
                loadConversations()
                _state.value.let { s ->
                    val timelineId = (s.route as? Route.Timeline)?.conversationId
                    // Only when the deleted conversation is open full-screen does the route go
                    // back to the list.
                    if (timelineId == conversationId) {
                        // Leave the deleted conversation's timeline and go back to the list.
                        while (true) {
                            val current = _state.value
                            // compareAndSet loop: each retry works on the latest state, so a
                            // concurrent update isn't overwritten while the timeline and route are
                            // cleared in one step.
                            if (_state.compareAndSet(current, current.copy(timeline = null, route = Route.Conversations))) break
                        }
                    }
                }
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun setSessionMode(conversationId: String, modeId: String) {
        if (!_state.value.connection.allowsWrites || modeId.isBlank()) return
        // Optimistic: the local mode changes and is published before the host call; a failed call
        // shows an error but leaves the local mode set.
        sessions[conversationId]?.let { session ->
            session.currentModeId = modeId
            publishTimeline(session)
        }
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    api.setSessionMode(origin, token, conversationId, modeId)
                }
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun setSessionConfig(conversationId: String, key: String, value: String) {
        if (!_state.value.connection.allowsWrites || key.isBlank()) return
        val session = sessions[conversationId]
        if (session != null) {
            // The option is changed under the session lock. A value that is not among the choices
            // adds a custom choice, and an unknown key adds a custom option. Example: choices [a,
            // b] with value c become [a, b, custom c] with c selected.
            synchronized(session) {
                val idx = session.sessionConfig.indexOfFirst { it.key == key }
                if (idx >= 0) {
                    val opt = session.sessionConfig[idx]
                    val choicesWithCustom =
                        if (opt.choices.any { it.value == value }) {
                            opt.choices
                        } else {
                            opt.choices + CatalogAgent.makeCustomChoice(value)
                        }
                    session.sessionConfig[idx] = opt.copy(value = value, choices = choicesWithCustom)
                } else {
                    session.sessionConfig.add(CatalogAgent.makeCustomModelOption(key, value))
                }
            }
            // Published before the host request, so the picker shows the new value at once.
            publishTimeline(session)
        }
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    api.setSessionConfigOption(origin, token, conversationId, key, value)
                }
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun compact(conversationId: String) {
        // Sent as an ordinary message whose text is the "/compact" command.
        send(conversationId, "/compact")
    }

    /** Rename a conversation, then refresh the list so the new name shows, and update the open
     *  timeline so it reflects the change immediately. */
    fun renameConversation(
        conversationId: String,
        title: String,
    ) {
        if (!_state.value.connection.allowsWrites || title.isBlank()) return
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    renameConversationOnIo(origin, token, conversationId, title)
                }
                loadConversations()
                // The local title changes only after the host has accepted the rename.
                sessions[conversationId]?.title = title
                sessions[conversationId]?.let { publishTimeline(it) }
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun setConversationStatus(conversationId: String, status: String) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    api.setConversationStatus(origin, token, conversationId, status)
                }
                loadConversations()
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun dismissSessionNotice(conversationId: String, noticeId: String) {
        // Local only; the host isn't told about the dismissal.
        sessions[conversationId]?.notices?.removeAll { it.id == noticeId }
        sessions[conversationId]?.let(::publishTimeline)
    }

    fun createWorkspace(projectId: String, name: String, branch: String?, onCreated: (String) -> Unit) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                val workspace = withContext(Dispatchers.IO) {
                    CompanionModelCreateWorkspace(this@CompanionModel, origin, token, projectId, name, branch).run()
                }
                // The catalog is fetched again before onCreated, so the callback already finds the
                // new workspace in the state.
                fetchCatalog()
                onCreated(workspace.id)
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun send(conversationId: String, text: String) {
        // Order: clear the manual Done mark, create or backfill the session, pick the agent, add
        // the optimistic user text, boost polling, publish, then post to the host. The session
        // exists before the request, so events for the new turn have somewhere to fold.
        if (!_state.value.connection.allowsWrites || text.isBlank()) return
        unmarkManuallyCompleted(conversationId)
        val summary = selectedConversation(conversationId)
        val session = sessions.getOrPut(conversationId) {
            TimelineSession().apply {
                this.conversationId = conversationId
                title = summary?.title ?: ""
                agentId = summary?.agentId ?: ""
                workspaceId = summary?.workspaceId ?: ""
            }
        }
        // Backfill metadata missing on an existing session and pick the agent
        // to resume with. Existing values are kept; optimistic text is only
        // added after they are final.
        val resumeAgent: String
        // Backfill, agent choice and optimistic text happen in one locked block, so a socket event
        // can't fold between them.
        synchronized(session) {
            if (session.agentId.isBlank()) session.agentId = summary?.agentId ?: ""
            if (session.workspaceId.isBlank()) session.workspaceId = summary?.workspaceId ?: ""
            // Agent fallback: the session's agent, else the first usable catalog agent, else the
            // first catalog agent, else a fixed default id; the chosen id is written back to the
            // session.
            resumeAgent = session.agentId.ifBlank {
                _state.value.catalog?.agents?.firstOrNull { it.usable }?.id
                    ?: _state.value.catalog?.agents?.firstOrNull()?.id
                    ?: "claude_code"
            }.also { session.agentId = it }
            session.beginOptimisticSend(text)
        }
        // Poll aggressively for the next 30 seconds.
        boostPollingUntil = System.currentTimeMillis() + 30000L
        publishTimeline(session)
        viewModelScope.launch {
            try {
                // Errors from sendToHost go to fail(); the optimistic text isn't removed here.
                sendToHost(
                    session = session,
                    model = this@CompanionModel,
                    conversationId = conversationId,
                    summary = summary,
                    agentId = resumeAgent,
                    text = text,
                )
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    fun markSessionViewed(conversationId: String) {
        if (!_state.value.connection.allowsWrites || conversationId.isBlank()) return
        viewModelScope.launch {
            // Failures are swallowed. A successful mark reloads the list silently, without the
            // loading spinner.
            runCatching {
                mutateKanbanSessionViewed(conversationId)
                loadConversations(silent = true)
            }
        }
    }

    fun setManualSessionStatus(sessionId: String, status: KanbanSessionStatus) {
        if (!_state.value.connection.allowsWrites) return
        // The Done mark is stored locally first, so the board shows it even if the host call
        // fails; any other status removes the mark.
        val updated = _state.value.manuallyCompletedSessionIds.toMutableSet()
        if (status == KanbanSessionStatus.Done) updated.add(sessionId) else updated.remove(sessionId)
        prefs.edit().putStringSet("qualatia.manuallyCompletedSessionIDs", updated).apply()
        _state.update { it.copy(manuallyCompletedSessionIds = updated) }
        viewModelScope.launch {
            runCatching { mutateKanbanSessionStatus(sessionId, status) }
                .onFailure(::fail)
        }
    }

    internal fun unmarkManuallyCompleted(sessionId: String) {
        // send() calls this, so writing to a conversation takes it out of the manual Done set.
        if (!_state.value.manuallyCompletedSessionIds.contains(sessionId)) return
        val updated = _state.value.manuallyCompletedSessionIds - sessionId
        prefs.edit().putStringSet("qualatia.manuallyCompletedSessionIDs", updated).apply()
        _state.update { it.copy(manuallyCompletedSessionIds = updated) }
    }

    fun updateCollabUnreadCount(count: Int) {
        // Negative counts become 0, and an unchanged value skips the update.
        val clamped = count.coerceAtLeast(0)
        if (_state.value.collabUnreadCount == clamped) return
        _state.update { it.copy(collabUnreadCount = clamped) }
    }

    fun cancelQueuedInput(conversationId: String, inputId: String, revision: Long) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    cancelQueuedInputRequest(this@CompanionModel, origin, token, conversationId, inputId, revision)
                }
                // The queued entry is removed locally only after the host has accepted the
                // cancellation.
                sessions[conversationId]?.queued?.removeAll { it.id == inputId }
                sessions[conversationId]?.also { publishTimeline(it) }
            }.onFailure(::fail)
        }
    }

    fun preferWorkspace(conversationId: String, workspaceId: String) {
        // Local only: the preferred workspace goes into the session and is published; blank ids
        // are ignored.
        if (workspaceId.isBlank()) return
        sessions[conversationId]?.workspaceId = workspaceId
        sessions[conversationId]?.also { publishTimeline(it) }
    }

    fun cancel(conversationId: String) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    // Only the host request is made here; the session is updated when the host
                    // reports the turn's end.
                    cancelTurnRequest(this@CompanionModel, origin, token, conversationId)
                }
            }.onFailure(::fail)
        }
    }

    fun retryInterrupted(conversationId: String) {
        // Needs an existing session; sends the fixed resume text as a new message.
        val session = sessions[conversationId] ?: return
        send(conversationId, "继续")
        session.agentId
    }

    fun approve(item: PendingItem, optionId: String) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            runCatching {
                // The boost is set before answering, so the poller picks up the next turn quickly;
                // the timeline is then resynced.
                boostPollingUntil = System.currentTimeMillis() + 30_000L
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    answerPendingItem(item, origin, token, optionId)
                }
                syncConversationTimeline(item.conversationId)
            }.onFailure(::fail)
        }
    }

    fun respondPermission(
        conversationId: String,
        permissionId: String,
        optionId: String?,
        cancelled: Boolean = false,
        onDone: () -> Unit = {},
    ) {
        // onDone runs at once when writes aren't allowed; otherwise it is handed to
        // respondPermissionRequest. A cancelled response sends a null option.
        if (!_state.value.connection.allowsWrites) { onDone(); return }
        viewModelScope.launch {
            respondPermissionRequest(
                conversationId, permissionId, optionId.takeUnless { cancelled }, false, onDone,
            )
        }
    }

    fun respondQuestionContent(
        conversationId: String,
        questionId: String,
        content: JsonValue?,
        onDone: () -> Unit = {},
    ) {
        // Same pattern as respondPermission: onDone runs at once without write access, otherwise
        // it goes to the request helper.
        if (!_state.value.connection.allowsWrites) { onDone(); return }
        viewModelScope.launch {
            respondQuestionContentRequest(
                conversationId, questionId, content, onDone,
            )
        }
    }

    fun fetchWorkspaceTree(
        workspaceId: String,
        path: String,
        onResult: (Result<WorkspaceTree>) -> Unit,
    ) {
        viewModelScope.launch {
            // Failures, including a missing profile or token in live(), reach onResult as a failed
            // Result instead of going through fail().
            val result = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.workspaceTree(origin, token, workspaceId, path) }
            }
            onResult(result)
        }
    }

    fun fetchWorkspaceFile(
        workspaceId: String,
        path: String,
        onResult: (Result<WorkspaceFile>) -> Unit,
    ) {
        viewModelScope.launch {
            val result = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.workspaceFile(origin, token, workspaceId, path) }
            }
            onResult(result)
        }
    }

    fun fetchWorkspaceDiff(
        workspaceId: String,
        conversationId: String = "",
        onResult: (Result<List<FileDiff>>) -> Unit,
    ) {
        viewModelScope.launch {
            val result = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.workspaceDiff(origin, token, workspaceId, conversationId) }
            }
            onResult(result)
        }
    }

    fun loadCatalog() {
        viewModelScope.launch {
            runCatching { fetchCatalog() }
                .onFailure { fail(it) }
        }
    }

    /** Refreshes the skill commands of an open session; failures leave it with none. */
    fun loadSlashCommands(conversationId: String, agentId: String, workspaceId: String) {
        // A blank agent id returns without touching the session; a failed fetch clears the
        // session's skill commands.
        if (agentId.isBlank()) return
        viewModelScope.launch {
            val commands = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.listSlashCommands(origin, token, agentId, workspaceId) }
            }.getOrDefault(emptyList())
            sessions[conversationId]?.let { session ->
                session.skillCommands.clear()
                session.skillCommands.addAll(commands)
                publishTimeline(session)
            }
        }
    }

    fun loadWorkspaceEntries(workspaceId: String, onLoaded: (List<WorkspaceEntry>) -> Unit) {
        // A blank workspace answers with an empty list at once; fetch failures also produce an
        // empty list.
        if (workspaceId.isBlank()) {
            onLoaded(emptyList())
            return
        }
        viewModelScope.launch {
            val entries = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.listWorkspaceEntries(origin, token, workspaceId) }
            }.getOrDefault(emptyList())
            onLoaded(entries)
        }
    }

    fun loadArtifactPaths(conversationId: String, onLoaded: (List<String>) -> Unit) {
        viewModelScope.launch {
            val paths = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.listArtifacts(origin, token, conversationId) }
            }.getOrDefault(emptyList())
            onLoaded(paths)
        }
    }

    fun loadProjectSessionCount(projectId: String, onLoaded: (Int) -> Unit) {
        viewModelScope.launch {
            // Fetch failures report a count of 0.
            val count = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { fetchProjectSessionCount(origin, token, projectId) }
            }.getOrDefault(0)
            onLoaded(count)
        }
    }

    /** Loads the workspace diffs into the state; failures show an empty list. */
    fun loadWorkspaceDiffs(workspaceId: String, conversationId: String) {
        viewModelScope.launch {
            // The spinner is always cleared afterwards, because failures become an empty list
            // instead of throwing.
            _state.update { it.copy(diffsLoading = true) }
            val diffs = runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { fetchWorkspaceDiffs(origin, token, workspaceId, conversationId) }
            }.getOrDefault(emptyList())
            _state.update { it.copy(workspaceDiffs = diffs, diffsLoading = false) }
        }
    }

    /**
     * The workspace of the selected project (or the catalog's first project), else any catalog
     * workspace when no project is known, else the first conversation's workspace, else "".
     */
    internal fun currentCollaborationWorkspaceId(): String {
        val value = _state.value
        val selectedProjectId = value.selectedProjectId
            ?: value.catalog?.projects?.firstOrNull()?.id
        // Example: no selected project and catalog projects [p1] gives the first workspace of p1;
        // a catalog with no projects gives its first workspace; no catalog gives the first
        // conversation's workspace.
        val workspace = (value.catalog?.workspaces ?: emptyList())
            .firstOrNull { selectedProjectId == null || it.projectId == selectedProjectId }
        workspace?.id?.let { return it }
        return value.conversations.firstOrNull()?.workspaceId ?: ""
    }

    fun loadCollaboration() {
        // Loads the threads of the current workspace and, if a thread is open, its messages. Any
        // failure only clears the loading flag; no error notice is shown.
        viewModelScope.launch {
            _state.update { it.copy(collaborationLoading = true) }
            try {
                val (origin, token) = live()
                val workspaceId = currentCollaborationWorkspaceId()
                val threads = withContext(Dispatchers.IO) { listCollaborationThreads(this@CompanionModel, origin, token, workspaceId) }
                _state.update { it.copy(collaborationThreads = threads, collaborationLoading = false) }
                _state.value.selectedThread?.let { t ->
                    val m = withContext(Dispatchers.IO) { listCollaborationMessages(this@CompanionModel, origin, token, t) }
                    _state.update { it.copy(collaborationMessages = m) }
                }
            } catch (_: Throwable) { _state.update { it.copy(collaborationLoading = false) } }
        }
    }
    fun openCollaborationThread(thread: CollaborationThreadSummary) {
        // The old messages are cleared first, so the previous thread's messages don't show while
        // the new ones load.
        _state.update { it.copy(selectedThread = thread, collaborationMessages = emptyList()) }
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                val m = withContext(Dispatchers.IO) { listCollaborationMessagesOnHost(origin, token, thread) }
                _state.update { it.copy(collaborationMessages = m) }
            } catch (error: Throwable) { fail(error) }
        }
    }
    fun closeCollaborationThread() = _state.update { it.copy(selectedThread = null, collaborationMessages = emptyList()) }
    fun sendCollaborationMessage(content: String) {
        val thread = _state.value.selectedThread ?: return
        if (content.isBlank() || !_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                // After posting, the whole message list is reloaded rather than appending the
                // message locally.
                withContext(Dispatchers.IO) { api.submitCollaborationMessage(origin, token, thread.id, content) }
                val m = withContext(Dispatchers.IO) { listCollaborationMessagesOnHost(origin, token, thread) }
                _state.update { it.copy(collaborationMessages = m) }
            } catch (error: Throwable) { fail(error) }
        }
    }

    fun createCollaborationGroup(name: String) {
        if (name.isBlank() || !_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            runCatching {
                val (origin, token) = live()
                val workspaceId = currentCollaborationWorkspaceId()
                withContext(Dispatchers.IO) {
                    // Resolves to the top-level helper with this name and four arguments, not to
                    // this method; collaboration is reloaded afterwards.
                    createCollaborationGroup(origin, token, workspaceId, name)
                }
                loadCollaboration()
            }.onFailure { fail(it) }
        }
    }

    fun createCollaborationBot(name: String, agentId: String, description: String) {
        if (name.isBlank() || !_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            runCatching {
                val (origin, token) = live()
                val workspaceId = currentCollaborationWorkspaceId()
                withContext(Dispatchers.IO) {
                    // Resolves to the top-level helper with these arguments, not to this method;
                    // collaboration is reloaded afterwards.
                    createCollaborationBot(origin, token, workspaceId, name, agentId, description)
                }
                loadCollaboration()
            }.onFailure { fail(it) }
        }
    }

    /**
     * Fetches skills, MCP servers, plugins and roles one after another.
     * A failure only clears the loading flag; the previous lists stay.
     */
    fun loadExtensionsCatalog() {
        viewModelScope.launch {
            _state.update { it.copy(extensionsLoading = true) }
            runCatching {
                val (origin, token) = live()
                val workspaceId = currentCollaborationWorkspaceId()
                // The four requests run one after another; one failure discards whatever this run
                // had already fetched.
                val skills = withContext(Dispatchers.IO) { fetchSkillsCatalog(origin, token) }
                val mcps = withContext(Dispatchers.IO) { listMcpCatalog(this@CompanionModel, origin, token) }
                val plugins = withContext(Dispatchers.IO) { fetchPluginCatalog(origin, token) }
                val roles = withContext(Dispatchers.IO) { fetchSubagentRoles(origin, token, workspaceId) }
                _state.update {
                    it.copy(
                        skillsCatalog = skills,
                        mcpCatalog = mcps,
                        pluginsCatalog = plugins,
                        subagentRoles = roles,
                        extensionsLoading = false,
                    )
                }
            }.onFailure {
                _state.update { it.copy(extensionsLoading = false) }
            }
        }
    }

    /**
     * Sets catalogLoading, loads the catalog, drops a selected project the catalog no longer has,
     * clears any notice and reloads conversations. On failure the flag is cleared and the error
     * rethrown to the caller.
     */
    private suspend fun fetchCatalog() {
        _state.update { it.copy(catalogLoading = true) }
        try {
            val (origin, token) = live()
            val catalog = withContext(Dispatchers.IO) { api.catalog(origin, token) }
            // Example: a selected project "p9" missing from the catalog sets selectedProjectId to
            // null.
            val projectId = _state.value.selectedProjectId?.takeIf { id
                -> catalog.projects.any { it.id == id } }
            _state.update {
                it.copy(catalog = catalog, catalogLoading = false, selectedProjectId = projectId, notice = null)
            }
            loadConversations()
        } catch (e: Throwable) {
            _state.update { it.copy(catalogLoading = false) }
            throw e
        }
    }

    // 账号常驻隧道的 relay-edge 路由键(tenantOrigin)。
    private fun accountTenantOriginFor(hostId: String): String? {
        val current = _state.value
        if (!current.accountSignedIn) return null
        // 账号无权使用云中继时不返回路由键。
        if (current.accountOverview?.canUseCloudRelay == false) return null
        val rawHostId = AccountDesktops.rawHostId(hostId)
        // Only desktops listed on the account get a tenant origin; hosts paired without the
        // account return null.
        if (current.accountDesktops.none { it.hostId == rawHostId }) return null
        val base = AccountDesktops.relayBase(current.accountOverview?.assignedRelayServer, PairingClient.DEFAULT_OFFICIAL_RELAY_BASE)
        return AccountDesktops.tenantOrigin(base, rawHostId)
    }

    /**
     * Forgets a host whose access was withdrawn: its token and profile go, the socket and ping
     * loop stop, and the state switches to Offline with the revocation reason, which the watchdog
     * checks so it doesn't retry.
     */
    internal fun handleForcedOfflineByRevocation(hostId: String? = _state.value.selectedHostId) {
        val removedHostId = hostId ?: selectedProfile()?.hostId
        val shouldClearProfiles = removedHostId != null &&
            removedHostId.isNotBlank()
        if (shouldClearProfiles) {
            // 只要确认要清理本机授权，就删除存储里的连接凭证。
            credentials.remove(removedHostId)
        }
        val remaining = if (shouldClearProfiles) {
            _state.value.profiles.filterNot { it.hostId == removedHostId }
        } else {
            emptyList()
        }
        persist { current ->
            current.copy(
                profiles = remaining,
                selectedHostId = remaining.firstOrNull()?.hostId,
            )
        }
        // The socket closes after the profiles are persisted but before the state update, so no
        // event for the removed host lands in the new state.
        socket.close()
        pingJob?.cancel()
        _state.update { current ->
            current.copy(
                profiles = remaining,
                selectedHostId = remaining.firstOrNull()?.hostId,
                connection = ConnectionState.Offline,
                activeOrigin = null,
                conversations = emptyList(),
                notice = "电脑已收回本机的连接授权，请重新连接",
                accountError = null,
                connectionFailureReason = "连接授权已失效",
            )
        }
    }

    private suspend fun redeemOrMerge(
        invitation: PairingInvitation,
        replace: Boolean = false,
    ) {
        // Redeems on IO, naming this device by its model.
        val result = withContext(Dispatchers.IO) {
            pairing.redeemInvitation(
                invitation,
                "${Build.MODEL}",
                replace,
            )
        }
        credentials.put(result.hostId, result.session.credential.access_token)
        val host = result.session.origin.value
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore(":")

        val profile = HostProfile(
            hostId = result.hostId,
            name = "Dimo ($host)",
            deviceId = result.session.credential.device_id,
            reachability = invitation.reachability.map {
                StoredReachability(it.origin.value, it.kind)
            }.ifEmpty {
                listOf(StoredReachability(result.session.origin.value, "paired"))
            },
            lastSuccessOrigin = result.session.origin.value,
            lastSyncAt = System.currentTimeMillis(),
        )
        // Saving selects the profile before connect(profile) runs, so connect finds it as the
        // selected host.
        upsertProfile(profile, true)
        setAccountLoginRequested(false)
        _state.update { it.copy(triedOrigins = result.tried, error = null, route = Route.Conversations) }
        connect(profile)
    }

    // 推断当前连接通道,返回其显示名称。
    private fun inferTransportPath(originUrl: String, profile: HostProfile): String {
        val lower = originUrl.lowercase()
        // 本机 / USB 端口转发
        if (lower.contains("://127.0.0.1") || lower.contains("://localhost")) return "USB / 本机直连"
        // Tailscale 网段 100.64.0.0/10(100.64.x.x - 100.127.x.x)
        if (Regex("^https?://100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\.").containsMatchIn(lower)) return "Tailscale P2P"
        // 按配对登记的 kind 判定
        val kind = profile.reachability.firstOrNull { it.origin == originUrl }?.kind?.lowercase()
        // Any https origin is labelled relay before the private-range test, so only plain http on
        // 192.168, 10 or 172.16–31 gets the LAN label.
        if (kind == "webrtc") return "WebRTC P2P"
        // 云中继特征:发布隧道路径 /t/、官网域名、公网 https
        if (lower.contains("/t/") || lower.contains("cloud-relay.example") || lower.contains("edge-relay.example") ||
            kind == "published" || kind == "tunnel" || lower.startsWith("https://")) return "Dimo 云中继"
        // 局域网私网 IP
        if (Regex("^http://(192\\.168\\.|10\\.|172\\.(1[6-9]|2\\d|3[0-1])\\.)").containsMatchIn(lower)) return "LAN 局域网直连"
        return "Dimo 云中继"
    }

    /**
     * Pipeline under connectMutex: skip if already online on this host, mark Connecting, require a
     * token, build targets, try LAN origins and LAN discovery, then remote candidates (or a
     * LAN-only probe that only offers a cloud fallback), a late discovery, and finally classify
     * the failure. Any AuthRequiredException forces revocation handling.
     */
    internal suspend fun connect(profile: HostProfile, allowCloudSwitch: Boolean = false, force: Boolean = false) {
        // Taken before waiting for the mutex, so a forced request can tell whether a connect
        // succeeded after it was made.
        val requestedAt = System.currentTimeMillis()
        connectMutex.withLock {
            // Prefers the stored copy of the profile, which may hold newer reachability than the
            // caller's copy.
            val hostProfile = migrateProfileOrigins(
                _state.value.profiles.firstOrNull { it.hostId == profile.hostId } ?: profile,
            )
            // Already online on this host: only refresh the catalog unless a forced reconnect is still pending.
            if (_state.value.connection == ConnectionState.Online &&
                _state.value.selectedHostId == hostProfile.hostId
            ) {
                // The shortcut needs the active origin to be this host's last success origin and
                // the socket to be up; a forced call also needs a success at or after requestedAt.
                val activeOrigin = _state.value.activeOrigin
                // Skip the reconnect only when the active origin is this host's own (selecting a
                // host sets selectedHostId before connecting) and the socket is not down. A forced
                // request is skipped only if a connection succeeded at or after the moment it was requested.
                if (!activeOrigin.isNullOrBlank() && activeOrigin == hostProfile.lastSuccessOrigin && socketDownSinceMs == null &&
                    (!force || lastConnectSuccessMs >= requestedAt)
                ) {
                    loadCatalogSilent()
                    return@withLock
                }
            }
            // Recovering stays Recovering, and a forced reconnect while Online keeps Online, so
            // the UI doesn't flash Connecting.
            _state.update { current ->
                current.copy(
                    connection = if (current.connection == ConnectionState.Recovering ||
                        (force && current.connection == ConnectionState.Online)
                    ) current.connection else ConnectionState.Connecting,
                    triedOrigins = emptyList(),
                    error = null,
                )
            }
            val token = credentials.get(hostProfile.hostId)
            // No token means access is gone, so the host is treated as revoked.
            if (token.isNullOrBlank()) {
                handleForcedOfflineByRevocation(hostProfile.hostId)
                return@withLock
            }
            // Relay-style origins also register their relay base with PairingClient; origins that
            // can't be parsed are dropped.
            val targets = hostProfile.reachability.mapNotNull { stored ->
                val origin = PairingClient.migrateLegacyRelayOrigin(stored.origin)
                if (origin.contains("/t/")) {
                    PairingClient.rememberRelayBase(origin)
                }
                runCatching { ReachabilityTarget(HostOrigin.parse(origin), stored.kind) }.getOrNull()
            }
            val lastSuccess = hostProfile.lastSuccessOrigin?.let { PairingClient.migrateLegacyRelayOrigin(it) }
            // OriginOrder.probeOrder orders the targets using the last successful origin.
            val ordered = OriginOrder.probeOrder(targets.toMutableList(), lastSuccess).toMutableList()
            // Shared by every attempt. tryConnectOrigin adds each origin before probing it, so
            // later steps skip it and the list ends up in triedOrigins.
            val tried = mutableListOf<String>()
            val attemptStartedAt = System.currentTimeMillis()
            val customRelay = normalizeCustomRelayOrigin(_state.value.customRelayOrigin)
            // The custom relay is added last, only for hosts with a real id (not "host:"
            // prefixed); "/t/<hostId>" is appended unless the relay already contains "/t/".
            if (customRelay.isNotEmpty() && !hostProfile.hostId.startsWith("host:")) {
                val relayUrl = if (customRelay.contains("/t/")) customRelay else customRelay + "/t/" + hostProfile.hostId
                val relayOrigin = runCatching { HostOrigin.parse(relayUrl) }.getOrNull()
                if (relayOrigin != null && ordered.none { it.value == relayOrigin.value }) {
                    ordered.add(relayOrigin)
                }
            }
            // Cloud routes count as allowed with a signed-in account that may use the relay, or
            // with any custom relay.
            val cloudRelayAllowed =
                (_state.value.accountSignedIn && _state.value.accountOverview?.canUseCloudRelay == true) ||
                    customRelay.isNotEmpty()
            // Last success was on the LAN and no cloud route may be used: only look for the host on the LAN.
            val lanOnly = !allowCloudSwitch && !cloudRelayAllowed && lastSuccess != null && isLanOriginUrl(lastSuccess)
            val lanAvailable = isLanTransportAvailable()
            // partition keeps probe order within each group.
            val (lanOrigins, remoteOrigins) = ordered.partition { isLanOriginUrl(it.value) }
            val lastWasRelay = lastSuccess != null && lastSuccess.contains("/t/")
            var lanDiscoveryTried = false
            var lastError: Exception? = null
            // LAN origins are tried only on Wi-Fi, Ethernet, USB or an emulator.
            if (lanAvailable) {
                for (origin in lanOrigins) {
                    try {
                        if (tryConnectOrigin(tried, attemptStartedAt, this, hostProfile, token, origin)) {
                            return@withLock
                        }
                    } catch (e: AuthRequiredException) {
                        handleForcedOfflineByRevocation(hostProfile.hostId)
                        return@withLock
                    } catch (e: Exception) {
                        lastError = e
                    }
                }
                // Discovery runs here only after LAN origins were known and the last success
                // wasn't a relay; otherwise it waits until after the remote candidates.
                if (lanOrigins.isNotEmpty() && !lastWasRelay) {
                    lanDiscoveryTried = true
                    try {
                        if (tryDiscoverOnLan(this, tried, hostProfile, attemptStartedAt, token)) {
                            return@withLock
                        }
                    } catch (e: AuthRequiredException) {
                        handleForcedOfflineByRevocation(hostProfile.hostId)
                        return@withLock
                    } catch (e: Exception) {
                        lastError = e
                    }
                }
            }
            val knownOrigins = hostProfile.reachability.map { it.origin }
            // The rendezvous lookup runs on IO with the host id and every stored origin.
            val rendezvousOrigins: List<String> = withContext(Dispatchers.IO) {
                PairingClient.resolveRendezvousOrigins(hostProfile.hostId, knownOrigins)
            }
            // Stored remote origins matching a fixed list of hosts and ports are left out of the
            // candidates.
            val remoteUrls = remoteOrigins.map { it.value }.filter { url ->
                val lower = url.lowercase(Locale.ROOT)
                !lower.contains("serveousercontent.com") &&
                    !lower.contains("serveo.net") &&
                    !lower.contains("lhr.life") &&
                    !lower.contains(":17890") &&
                    !lower.contains(":17891")
            }
            // A LAN last success isn't retried as a remote candidate.
            val remoteLastSuccess = if (lastSuccess == null || isLanOriginUrl(lastSuccess)) null else lastSuccess
            // Order: remote last success, rendezvous results, stored remote origins, then the
            // account tenant origin, migrated and deduplicated. Example: last success R and
            // rendezvous [R, S] give [R, S, …].
            val candidates = (
                listOfNotNull(remoteLastSuccess) + rendezvousOrigins + remoteUrls +
                    listOfNotNull(accountTenantOriginFor(hostProfile.hostId))
                )
                .map { PairingClient.migrateLegacyRelayOrigin(it) }
                .distinct()
            // LAN-only mode never connects remotely: the first candidate that answers a LAN-host
            // probe sets Offline with the LAN-disconnected reason and, unless declined, offers
            // that origin as a cloud fallback.
            if (lanOnly) {
                for (url in candidates) {
                    val found: DiscoveredLanHost = withContext(Dispatchers.IO) {
                        PairingClient.probeLanHost(url, hostProfile)
                    } ?: continue
                    // The host answers off the LAN: stay offline and offer it as a cloud fallback unless declined.
                    val declined = declinedCloudFallbackHostIds.contains(hostProfile.hostId)
                    _state.update { current ->
                        current.copy(
                            connection = ConnectionState.Offline,
                            triedOrigins = tried,
                            error = null,
                            connectionFailureReason = "局域网已断开",
                            pendingCloudFallbackOrigin = if (!declined) found.origin else current.pendingCloudFallbackOrigin,
                            pendingCloudFallbackHostName = if (!declined) hostProfile.name else current.pendingCloudFallbackHostName,
                        )
                    }
                    return@withLock
                }
            } else {
                for (url in candidates) {
                    // Skips origins already tried during the LAN phase.
                    if (tried.contains(url)) continue
                    val origin = runCatching { HostOrigin.parse(url) }.getOrNull() ?: continue
                    try {
                        if (tryConnectOrigin(tried, attemptStartedAt, this, hostProfile, token, origin)) {
                            return@withLock
                        }
                    } catch (e: AuthRequiredException) {
                        handleForcedOfflineByRevocation(hostProfile.hostId)
                        return@withLock
                    } catch (e: Exception) {
                        lastError = e
                    }
                }
            }
            // If discovery hasn't run yet (no LAN origins, or last success via relay), it is the
            // final attempt.
            if (lanAvailable && !lanDiscoveryTried) {
                try {
                    if (tryDiscoverOnLan(this, tried, hostProfile, attemptStartedAt, token)) {
                        return@withLock
                    }
                } catch (e: AuthRequiredException) {
                    handleForcedOfflineByRevocation(hostProfile.hostId)
                    return@withLock
                } catch (e: Exception) {
                    lastError = e
                }
            }
            // Only the last error's message is classified.
            val message = lastError?.message ?: ""
            // A message containing "sleep" means host sleeping; one without the
            // unreachable-network markers means host offline; otherwise the network is restricted.
            // An empty message counts as host offline.
            val reason = if (message.contains("sleep", ignoreCase = true)) {
                "电脑已休眠"
            } else if (!message.contains("Network is unreachable", ignoreCase = true) &&
                !message.contains("EHOSTUNREACH", ignoreCase = true)
            ) {
                "电脑离线"
            } else {
                "网络受限"
            }
            connLog("connect failed reason=$reason err=$message attempt=$reconnectAttempt", true)
            // A forced connect stays Recovering until the policy says the attempt count should go
            // Offline, and never for a sleeping host.
            val keepRecovering = force &&
                !ConnectionPolicy.reconnectGivesOffline(reconnectAttempt) &&
                reason != "电脑已休眠"
            // The reconnect is queued before the state is set, with the reason in its log line.
            scheduleReconnect("connect-failed:$reason")
            _state.update { current ->
                current.copy(
                    connection = when {
                        reason == "电脑已休眠" -> ConnectionState.HostSleeping
                        keepRecovering ->
                            if (current.connection == ConnectionState.Online) current.connection
                            else ConnectionState.Recovering
                        else -> ConnectionState.Offline
                    },
                    triedOrigins = tried,
                    error = null,
                    connectionFailureReason = reason,
                )
            }
        }
    }

    private fun isLanOriginUrl(url: String): Boolean {
        val lower = url.lowercase()
        if (lower.contains("/t/")) return false
        return lower.contains("://127.0.0.1") ||
            lower.contains("://10.0.2.2") ||
            lower.contains("://localhost") ||
            lower.contains("://[fd") ||
            lower.contains("://[fe80") ||
            Regex("^http://(192\\.168\\.|10\\.|172\\.(1[6-9]|2\\d|3[0-1])\\.)").containsMatchIn(lower)
    }

    private suspend fun tryConnectOrigin(
        candidates: MutableList<String>,
        transportAttemptStartedAt: Long,
        model: CompanionModel,
        profile: HostProfile,
        token: String,
        origin: HostOrigin,
    ): Boolean {
        // Recorded before probing, so a failed origin still appears in triedOrigins and LAN
        // discovery skips it.
        candidates.add(origin.value)
        // Health probe with 800 ms for LAN origins and 5000 ms otherwise, passing the host id
        // unless it is a synthetic "host:" id. A null answer throws, and callers keep that as
        // lastError.
        withContext(Dispatchers.IO) {
            PairingClient.probeHostHealth(
                origin.value,
                // Shorter health-probe timeout for LAN origins.
                if (isLanOriginUrl(origin.value)) 800 else 5000,
                profile.hostId.takeIf { !it.startsWith("host:") },
            )
        } ?: throw IllegalStateException("电脑端暂未响应")
        // Returns the host's capabilities and the origins the host says it can be reached on.
        val (capabilities, discoverableOrigins) = withContext(Dispatchers.IO) {
            tryConnectOriginRequest(model, origin, token)
        }
        // Measured from the start of the whole connect attempt, not this origin, with a floor of 1
        // ms.
        val transportConnectMs =
            (System.currentTimeMillis() - transportAttemptStartedAt).coerceAtLeast(1L)
        // Only major version 1 is accepted: "1.4" passes, "2.0" sets Incompatible. Returning true
        // then ends connect() without trying other origins.
        val major = capabilities.protocol_version.substringBefore('.')
        if (major != "1") {
            model._state.update {
                it.copy(
                    connection = ConnectionState.Incompatible,
                    triedOrigins = candidates,
                    realtimeRttMs = null,
                    error = "协议版本不兼容 (${capabilities.protocol_version})",
                )
            }
            return true
        }
        // The warm round trip is measured on IO before the state goes Online, so the first RTT
        // shown comes from here.
        val rttMs = withContext(Dispatchers.IO) { measureWarmRttMs(model, origin) }
        val rememberedDiscoverable =
            discoverableOrigins.map { reachability ->
                val migrated = PairingClient.migrateLegacyRelayOrigin(reachability.origin.value)
                if (migrated.contains("/t/")) PairingClient.rememberRelayBase(migrated)
                StoredReachability(origin = migrated, kind = reachability.kind)
            }
        val originalOrigin = PairingClient.migrateLegacyRelayOrigin(origin.value)
        // Published means https or a relay path; anything else is stored as "lan".
        val originIsPublished = originalOrigin.startsWith("https://") || originalOrigin.contains("/t/")
        val connectedKind = if (originIsPublished) "published" else "lan"
        if (connectedKind == "lan") {
            // Connected over LAN, so forget that the cloud fallback was declined for this host.
            declinedCloudFallbackHostIds.remove(profile.hostId)
        }
        val connectedReachability = StoredReachability(origin = originalOrigin, kind = connectedKind)
        // Merge order: host-announced origins, stored ones, then the connected one. After
        // migration, origins with port 17890 are dropped and the first entry per origin wins.
        val allDiscoverable = buildList {
            addAll(rememberedDiscoverable)
            addAll(profile.reachability)
            add(connectedReachability)
        }.map { reachability ->
            reachability.copy(origin = PairingClient.migrateLegacyRelayOrigin(reachability.origin))
        }.filterNot { it.origin.contains(":17890") }
         .distinctBy { it.origin }
        val mergedProfile = profile
            .copy(
                reachability = allDiscoverable,
                lastSuccessOrigin = originalOrigin,
                lastSyncAt = System.currentTimeMillis(),
            )
        // The upsert also selects the host and may push the hosts to the account.
        model.upsertProfile(mergedProfile, select = true)
        model.lastConnectSuccessMs = System.currentTimeMillis()
        model._state.update {
            it.copy(
                triedOrigins = candidates,
                connection = ConnectionState.Online,
                activeOrigin = originalOrigin,
                hostVersion = capabilities.server_version,
                hostProtocol = capabilities.protocol_version,
                hostCapabilities = capabilities.capabilities,
                error = null,
                realtimeRttMs = rttMs,
                transportPath = model.inferTransportPath(originalOrigin, mergedProfile),
                lastConnectDurationMs = transportConnectMs,
            )
        }
        // The socket binds to the connected origin before the catalog loads.
        model.bindSocket(originalOrigin, token)
        model.loadCatalogSilent()
        return true
    }

    private suspend fun tryDiscoverOnLan(
        model: CompanionModel,
        candidates: MutableList<String>,
        profile: HostProfile,
        transportAttemptStartedAt: Long,
        token: String,
    ): Boolean {
        // Scans the LAN (a failed scan counts as no hosts) and matches by host id; a synthetic
        // "host:" profile takes the first host found.
        val emulator = model.isEmulator()
        val lanHosts = withContext(Dispatchers.IO) {
            runCatching {
                PairingClient.discoverLanHosts(emulator = emulator)
            }.getOrElse { emptyList() }
        }
        val match =
            lanHosts.find { it.hostId == profile.hostId }
                ?: if (profile.hostId.startsWith("host:")) lanHosts.firstOrNull() else null
        // A match is used only if it wasn't tried already and its origin is LAN-style.
        if (match == null || candidates.contains(match.origin) || !isLanOriginUrl(match.origin)) {
            return false
        }
        val endpoint = runCatching { HostOrigin.parse(match.origin) }.getOrNull()
            ?: return false
        return tryConnectOrigin(
            candidates = candidates,
            transportAttemptStartedAt = transportAttemptStartedAt,
            model = model,
            profile = profile,
            token = token,
            origin = endpoint,
        )
    }

    /**
     * Rebinds the single event socket and restarts the ping loop for this origin and token.
     */
    private fun bindSocket(origin: String, token: String) {
        socket.connect(
            origin = origin,
            token = token,
            onOpen = {
                viewModelScope.launch {
                    onSocketOpened()
                }
            },
            onPongRttMs = { rttMs ->
                val compensated = if (origin.contains("/t/")) {
                    (rttMs / 2).coerceAtLeast(1L)
                } else {
                    // Relay ("/t/") round trips are halved with a 1 ms floor, so 180 becomes 90
                    // and 1 stays 1; direct ones are kept as measured.
                    rttMs
                }
                _state.update { it.copy(realtimeRttMs = compensated) }
            },
            onEvent = { subId, event ->
                val conversationId = subscriptions[subId] ?: (_state.value.route as? Route.Timeline)?.conversationId
                if (conversationId != null) {
                    // Events for a conversation without a session are dropped; snapshots, by
                    // contrast, create the session.
                    sessions[conversationId]?.let { session ->
                        synchronized(session) { EventFold.apply(session, event) }
                        // Terminal events notify once per conversation and sequence. Failures and
                        // completions each raise a system notification and a toast, and finish the
                        // live island.
                        if (event.kind == "turn_completed" || event.kind == "turn_failed") {
                            val eventKey = "terminal:$conversationId:${event.sequence}"
                            if (notifiedEventKeys.add(eventKey)) {
                                val projectName = resolveProjectName(session.workspaceId)
                                val sessionName = session.title.ifBlank { "对话任务" }
                                if (event.kind == "turn_failed") {
                                    notifyAlertIfAllowed(
                                        notificationKey = eventKey,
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
                                            subtitle = sessionName,
                                            kind = AttentionToastKind.Failed(sessionName),
                                        ),
                                    )
                                    finishLiveActivity(conversationId, failedMessage = sessionName)
                                } else {
                                    notifyAlertIfAllowed(
                                        notificationKey = eventKey,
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
                                            subtitle = sessionName,
                                            kind = AttentionToastKind.Completed,
                                        ),
                                    )
                                    finishLiveActivity(conversationId, failedMessage = null)
                                }
                            }
                        }
                        // Published for every event, terminal or not.
                        publishTimeline(session)
                    }
                }
            },
            onSnapshot = { subId, payload ->
                val conversationId = subscriptions[subId] ?: (_state.value.route as? Route.Timeline)?.conversationId
                if (conversationId != null) {
                    // A snapshot may create the session; applySnapshot runs under its lock.
                    val session = sessions.getOrPut(conversationId) { TimelineSession().also { it.conversationId = conversationId } }
                    synchronized(session) { EventFold.applySnapshot(session, payload) }
                    publishTimeline(session)
                }
            },
            onClosed = { reason ->
                if (reason == "auth") {
                    // An auth close goes to onSocketAuthClosed; other closes only matter while
                    // Online or Recovering.
                    viewModelScope.launch { onSocketAuthClosed() }
                } else if (
                    _state.value.connection == ConnectionState.Online ||
                    _state.value.connection == ConnectionState.Recovering
                ) {
                    connLog("ws closed reason=$reason", warn = true)
                    // Keeps the first down time across repeated closes.
                    if (socketDownSinceMs == null) socketDownSinceMs = System.currentTimeMillis()
                    recoveringJob?.cancel()
                    // The recovering debounce restarts on every close.
                    recoveringJob = viewModelScope.launch { debounceRecovering(this@CompanionModel) }
                    scheduleReconnect("ws-closed")
                }
            },
        )
        // 每 15 秒 ping 一次;在线时按策略节流做 HTTP 刷新,连续刷新失败达到阈值即触发重连。
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            var degradedIntervals = 0
            var lastRefreshAt = System.currentTimeMillis()
            while (isActive) {
                delay(ConnectionPolicy.WS_PING_INTERVAL_MS)
                // Pings and refreshes happen only while Online.
                if (_state.value.connection == ConnectionState.Online) {
                    socket.ping()
                    val now = System.currentTimeMillis()
                    if (ConnectionPolicy.shouldRunHttpRefresh(isAppInForeground, _state.value.connection, now - lastRefreshAt)) {
                        lastRefreshAt = now
                        // Conversation reload errors are ignored; link health comes from
                        // fetchRefreshedResult.
                        runCatching { loadConversations(silent = true) }
                        val refreshedResult = withContext(Dispatchers.IO) {
                            fetchRefreshedResult(this@CompanionModel, origin, token)
                        }
                        val failure = refreshedResult.exceptionOrNull()
                        // An auth failure ends the loop after the revocation handling.
                        if (failure is AuthRequiredException) {
                            handleForcedOfflineByRevocation()
                            return@launch
                        }
                        val refreshed = refreshedResult.getOrNull()
                        if (refreshed == null) {
                            degradedIntervals += 1
                            connLog("http refresh failed x$degradedIntervals: ${failure?.message}", warn = true)
                            // When the policy sees too many failed refreshes in a row, the socket
                            // is marked down, an immediate reconnect is queued and the counter
                            // restarts.
                            if (ConnectionPolicy.pollDegraded(degradedIntervals)) {
                                socketDownSinceMs = socketDownSinceMs ?: System.currentTimeMillis()
                                scheduleReconnect(reason = "http-poll-streak", immediate = true)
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
                                // Newly announced origins go first; the profile is rewritten only
                                // when the merged list differs.
                                if (merged != profile.reachability) {
                                    upsertProfile(profile.copy(reachability = merged), select = true)
                                }
                            }
                            degradedIntervals = 0
                        }
                    }
                }
            }
        }
    }

    suspend fun attachConversation(id: String) {
        val summary = _state.value.conversations.find { it.id == id }
        // Gets or creates the session. If it has no rows, it is seeded from the offline cache;
        // then, if the connection allows, it subscribes on the socket and syncs. Session attach
        // and the steering refresh run in child coroutines.
        val session = sessions.getOrPut(id) {
            TimelineSession().apply {
                conversationId = id
                title = summary?.title.orEmpty()
                agentId = summary?.agentId.orEmpty()
                workspaceId = summary?.workspaceId.orEmpty()
            }
        }
        synchronized(session) {
            if (session.agentId.isBlank()) session.agentId = summary?.agentId.orEmpty()
            if (session.workspaceId.isBlank()) session.workspaceId = summary?.workspaceId.orEmpty()
        }
        // Seed an empty timeline from the offline cache before going live.
        if (synchronized(session) { session.rows.isEmpty() }) {
            val persisted = withContext(Dispatchers.IO) { offline.load(id) }
            if (persisted.second.isNotEmpty()) {
                synchronized(session) { EventFold.applyAll(session, persisted.second) }
                publishTimeline(session)
            }
        }
        // Leaves after the cache seed when writes aren't allowed and the state isn't Online.
        if (!_state.value.connection.allowsWrites &&
            _state.value.connection != ConnectionState.Online
        ) return
        // Subscribing from lastSequence lets the host replay only later events.
        val subscriptionID = socket.attach(id, synchronized(session) { session.lastSequence })
        subscriptions[subscriptionID] = id
        // Errors from live() or the first sync are swallowed here.
        runCatching {
            val (origin, token) = live()
            syncConversationTimeline(id, forceRows = true)
            viewModelScope.launch {
                val workspaceId = synchronized(session) { session.workspaceId.ifBlank { null } }
                // Session attach runs only when a workspace id is known.
                if (workspaceId != null) launch { attachSession(session, origin, token, id, summary) }
                launch { refreshSteeringCapability(id) }
            }
        }
    }

    /**
     * Two-step sync. First, fetch the events after the session's last sequence, fold them and
     * cache them. Then, when forced, when the session has no rows or when new events arrived,
     * fetch the rows page and apply it.
     */
    suspend fun syncConversationTimeline(id: String, forceRows: Boolean = true) {
        val summary = _state.value.conversations.find { it.id == id }
        val session = sessions.getOrPut(id) {
            TimelineSession().apply {
                conversationId = id
                title = summary?.title.orEmpty()
                agentId = summary?.agentId.orEmpty()
                workspaceId = summary?.workspaceId.orEmpty()
            }
        }
        // lastSequence and row presence are read together under one lock.
        val (afterSequence, hasRows) = synchronized(session) {
            if (session.agentId.isBlank()) session.agentId = summary?.agentId.orEmpty()
            if (session.workspaceId.isBlank()) session.workspaceId = summary?.workspaceId.orEmpty()
            session.lastSequence to session.rows.isNotEmpty()
        }
        val (origin, token) = live()
        val merged = withContext(Dispatchers.IO) {
            runCatching {
                // A failed event fetch counts as no new events.
                api.offlineEvents(origin, token, id, afterSequence)
            }.getOrDefault(emptyList())
        }
        if (merged.isNotEmpty()) {
            val lastSequence = synchronized(session) {
                EventFold.applyAll(session, merged)
                session.lastSequence
            }
            // Only the new events are appended to the cache, together with the new last sequence.
            withContext(Dispatchers.IO) { saveTimeline(id, lastSequence, merged) }
        }
        if (forceRows || !hasRows || merged.isNotEmpty()) {
            val sequenceBeforeRows = synchronized(session) { session.lastSequence }
            val rawRows = withContext(Dispatchers.IO) { fetchTimelineRows(origin, token, id) }
            if (rawRows.isNotEmpty()) {
                synchronized(session) {
                    // Events folded while the page was fetched may have ended a turn that it still
                    // shows streaming: the in-flight turn stays as they left it.
                    val inFlight = session.inFlightTurnId
                    EventFold.applyTimelineRows(session, rawRows)
                    // Example: sequence 40 before the page and 42 after, because a turn_completed
                    // was folded meanwhile; the in-flight id those events left is restored over
                    // the page's.
                    if (session.lastSequence != sequenceBeforeRows) session.inFlightTurnId = inFlight
                }
            }
            publishTimeline(session)
        }
        // Missing steering information for a running turn triggers a detail refresh.
        if (synchronized(session) { session.inFlightTurnId != null && !session.steeringKnown }) {
            refreshSteeringCapability(id)
        }
    }

    // The steering-capability refresh and the steer, rate-limit cancel and rate-limit auto-resume
    // actions.
    private suspend fun refreshSteeringCapability(conversationId: String) {
        // No session, or a failed detail fetch, leaves everything unchanged.
        val session = sessions[conversationId] ?: return
        val (origin, token) = live()
        val detail = withContext(Dispatchers.IO) {
            runCatching { api.conversationDetailLight(origin, token, conversationId) }.getOrNull()
        } ?: return
        synchronized(session) { EventFold.applyConversationDetail(session, detail) }
        publishTimeline(session)
    }

    fun steer(conversationId: String, text: String) {
        if (!_state.value.connection.allowsWrites || text.isBlank()) return
        // Without a session the text is simply sent as a message.
        val session = sessions[conversationId] ?: return send(conversationId, text)
        val turnId = synchronized(session) { session.inFlightTurnId }
        // Without an in-flight turn that accepts steering, the text goes out as a new message.
        if (turnId == null || !synchronized(session) { session.canSteer }) return send(conversationId, text)
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { api.steer(origin, token, conversationId, turnId, text) }
                // Resyncs with rows after steering.
                syncConversationTimeline(conversationId, forceRows = true)
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    fun cancelRateLimitWait(conversationId: String) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { cancelRateLimitWaitRequest(this@CompanionModel, origin, token, conversationId) }
                // Local rate-limit state is cleared only after the host has accepted the
                // cancellation.
                sessions[conversationId]?.let {
                    synchronized(it) { it.rateLimit = null }
                    publishTimeline(it)
                }
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    fun setRateLimitAutoResume(conversationId: String, autoResume: Boolean) {
        if (!_state.value.connection.allowsWrites) return
        viewModelScope.launch {
            try {
                val (origin, token) = live()
                withContext(Dispatchers.IO) {
                    api.rateLimitUpdateAutoResume(origin, token, conversationId, autoResume)
                }
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    /**
     * Lists recent conversations for the sinceDays window, keeps known agent ids when the host
     * leaves them blank, publishes the list, raises new-conversation alerts after the first load,
     * and hands per-conversation events to applyConversationEvents on IO without waiting.
     */
    internal suspend fun loadConversations(silent: Boolean = false) {
        if (!silent) _state.update { it.copy(conversationsLoading = true) }
        try {
            val (origin, token) = live()
            val listed = withContext(Dispatchers.IO) {
                api.listRecent(origin, token, _state.value.sinceDays, null)
            }
            val conversations = listed.map { summary ->
                if (summary.agentId.isBlank()) {
                    // The host may leave the agent blank; keep the one already known locally.
                    val sessionAgentId = sessions[summary.id]?.agentId.orEmpty()
                    // Blank agent: the session's agent, else the previous list entry's agent, else
                    // it stays blank.
                    val agentId = sessionAgentId.ifBlank {
                        _state.value.conversations
                            .firstOrNull { it.id == summary.id }
                            ?.agentId
                            .orEmpty()
                    }
                    summary.copy(agentId = agentId)
                } else {
                    summary
                }
            }
            _state.update { it.copy(conversations = conversations, conversationsLoading = false) }

            // The first load after a reset only seeds the ids. Later loads alert for each id seen
            // for the first time, unless this device created it or its key was already notified.
            if (!didSeedKnownConversations) {
                knownConversationIds.addAll(conversations.map { it.id })
                didSeedKnownConversations = true
            } else {
                for (summary in conversations) {
                    val isNewRemote = knownConversationIds.add(summary.id)
                    if (!isNewRemote || summary.id in locallyCreatedConversationIds) continue
                    val key = "new_conv:${summary.id}"
                    if (!notifiedEventKeys.add(key)) continue
                    val projName = resolveProjectName(summary.workspaceId)
                    val preview = summary.title.ifBlank { "新对话已创建，点击查看" }
                    notifyAlertIfAllowed(key, "$projName · 新会话已创建", preview, summary.id)
                    presentAttentionToast(CompanionAttentionToast(
                        id = key,
                        conversationId = summary.id,
                        workspaceId = summary.workspaceId,
                        agentId = summary.agentId,
                        projectName = projName,
                        title = "$projName：新会话已创建",
                        subtitle = preview,
                        kind = AttentionToastKind.Created,
                    ))
                }
            }
            val conversationSnapshot = conversations
            // Fire-and-forget on IO with the list as loaded now.
            viewModelScope.launch(Dispatchers.IO) {
                applyConversationEvents(this@CompanionModel, conversationSnapshot, origin, token)
            }
        } catch (throwable: Throwable) {
            // The spinner is cleared on failure; the caller
            // receives the rethrown error.
            _state.update { it.copy(conversationsLoading = false) }
            throw throwable
        }
    }

    /** Publish a reconciled timeline if it is the open conversation, then refresh attention and inbox. */
    internal fun publishTimeline(session: TimelineSession) {
        if (currentObservedConversationId() == session.conversationId) {
            val view = synchronized(session) { session.snapshot() }
            // An equal snapshot skips the update, so collectors aren't woken.
            _state.update { if (it.timeline == view) it else it.copy(timeline = view) }
        }
        // syncSessionAttentionAndLiveActivity adds the id to initializedConversations, so only the
        // first call for a conversation counts as its first snapshot.
        syncSessionAttentionAndLiveActivity(session, isFirstSnapshot = session.conversationId !in initializedConversations)
        rebuildInbox()
    }

    /** 根据 workspaceId 查找项目名称，用于通知文案。 */
    private fun resolveProjectName(workspaceId: String?): String {
        // Falls back to a fixed default name when there is no catalog, no matching workspace, or a
        // blank project name.
        val catalog = _state.value.catalog ?: return "Dimo"
        val workspace = catalog.workspaces.firstOrNull { it.id == workspaceId } ?: return "Dimo"
        return catalog.projects.firstOrNull { it.id == workspace.projectId }?.name?.takeIf { it.isNotBlank() } ?: "Dimo"
    }

    // ─── System island toast（状态 dismiss，覆盖层由 UiState 驱动）─────────────

    /** dismiss 系统岛。 */
    fun dismissAttentionToast() {
        _state.update { it.copy(activeAttentionToast = null, attentionActionError = null) }
        syncSystemIslandOverlay()
    }

    /** dismiss 实时任务进度岛，并撤销持久进度通知。 */
    fun dismissLiveActivityOverlay() {
        liveActivityLingerJob?.cancel()
        liveActivityLingerJob = null
        activeLiveConversationId = null
        SystemNotifier.cancelLiveTaskProgress(getApplication<Application>())
        _state.update { it.copy(liveActivity = null) }
        syncSystemIslandOverlay()
    }

    private fun presentAttentionToast(toast: CompanionAttentionToast) {
        // Replaces any toast already shown; only one toast exists at a time.
        _state.update { it.copy(activeAttentionToast = toast, attentionActionError = null) }
        syncSystemIslandOverlay()
    }

    // ─── 系统岛内响应（respond + dismiss 一步完成）─────────────────────────────

    /** 从系统岛响应权限：调网关 + dismiss 岛。 */
    fun respondToastPermission(conversationId: String, permissionId: String, optionId: String) {
        // The toast is marked busy while the request runs; onDone clears the toast and the busy
        // flag.
        _state.update { it.copy(attentionActionBusy = true, attentionActionError = null) }
        syncSystemIslandOverlay()
        respondPermission(conversationId, permissionId, optionId) {
            _state.update { it.copy(activeAttentionToast = null, attentionActionBusy = false, attentionActionError = null) }
            syncSystemIslandOverlay()
        }
    }

    /** 从系统岛响应提问：调网关 + dismiss 岛。 */
    fun respondToastQuestion(
        conversationId: String,
        question: PendingQuestion,
        choice: QuestionChoice?,
        fallbackText: String?,
    ) {
        _state.update { it.copy(attentionActionBusy = true, attentionActionError = null) }
        syncSystemIslandOverlay()
        // The answer goes to the first form question: a chosen option as its value, or the
        // fallback text as a custom answer. Neither one gives null content.
        val formQuestions = QuestionForm.questions(question)
        val content = when {
            choice != null -> QuestionForm.content(question, formQuestions, formQuestions.firstOrNull()?.let {
                mapOf(it.id to QuestionAnswer(listOf(choice.value), ""))
            }.orEmpty())
            !fallbackText.isNullOrBlank() -> QuestionForm.content(question, formQuestions, formQuestions.firstOrNull()?.let {
                mapOf(it.id to QuestionAnswer(emptyList(), fallbackText, useCustom = true))
            }.orEmpty())
            else -> null
        }
        respondQuestionContent(conversationId, question.id, content) {
            _state.update { it.copy(activeAttentionToast = null, attentionActionBusy = false, attentionActionError = null) }
            syncSystemIslandOverlay()
        }
    }

    fun sendToastQuickReply(toast: CompanionAttentionToast, text: String) {
        // Blank text does nothing. A question takes the text as its custom answer.
        val content = text.trim()
        if (content.isEmpty()) return
        when (val kind = toast.kind) {
            is AttentionToastKind.Question -> {
                respondToastQuestion(toast.conversationId, kind.question, null, content)
            }
            is AttentionToastKind.Permission -> {
                // For a permission, grant once (or the first option), then send the text as a
                // message; any other toast just sends the text.
                val allowOption = kind.prompt.resolveAllowOption(PermissionAllowScope.Once)
                    ?: kind.prompt.options.firstOrNull()
                if (allowOption != null) {
                    respondPermission(
                        toast.conversationId,
                        kind.prompt.id,
                        allowOption.id,
                    )
                }
                dismissAttentionToast()
                send(toast.conversationId, content)
            }
            else -> {
                dismissAttentionToast()
                send(toast.conversationId, content)
            }
        }
    }

    fun handleSystemNotificationAction(
        actionKind: String,
        conversationId: String,
        targetId: String,
        optionId: String,
    ) {
        if (conversationId.isBlank()) return
        // Notification buttons: permission allow and reject answer with the given option; question
        // confirm picks the first option or "Yes" text, or, with no local question, approves by
        // id; question reject sends null; anything else opens the conversation.
        when (actionKind) {
            "perm_allow",
            "perm_reject",
            -> {
                if (targetId.isNotBlank()) {
                    respondPermission(
                        conversationId,
                        targetId,
                        optionId.ifBlank { null },
                    )
                    dismissAttentionToast()
                }
            }
            "question_confirm" -> {
                val session = sessions[conversationId]
                val question = session?.pendingQuestion
                if (question != null) {
                    val firstQuestion = QuestionForm.questions(question).firstOrNull()
                    val choice = firstQuestion?.options?.firstOrNull()
                    // "Yes" is fallback text only when the first question has no options.
                    val fallback = if (choice == null) "Yes" else null
                    respondToastQuestion(conversationId, question, choice, fallback)
                } else if (targetId.isNotBlank()) {
                    approve(
                        PendingItem(conversationId, "", PendingKind.Question, targetId, "", "", emptyList(), ""),
                        optionId.ifBlank { "Yes" },
                    )
                }
            }
            "question_reject" -> {
                if (targetId.isNotBlank()) {
                    respondQuestionContent(conversationId, targetId, null)
                    dismissAttentionToast()
                }
            }
            else -> openConversation(conversationId)
        }
    }

    /**
     * Derives attention and the live island from one session: copies its fields under the lock,
     * notifies once per pending permission and question, detects a running-to-idle edge for
     * completion or failure, and shows or finishes the live activity.
     */
    internal fun syncSessionAttentionAndLiveActivity(session: TimelineSession, isFirstSnapshot: Boolean = false) {
        val conversationId = session.conversationId
        if (conversationId.isBlank()) return
        // Snapshot the session fields under its lock; missing names fall back to the conversation list.
        val (inFlightActive, pendingPair, snapshot) = synchronized(session) {
            val active = session.inFlightTurnId != null
            val permissionPrompt = session.permissionPrompt
            val questionPrompt = session.pendingQuestion
            val plan = session.planTasks.toList()
            val rowList = session.rows.toList()
            val title =
                session.title.ifBlank {
                    _state.value.conversations.firstOrNull { it.id == conversationId }?.title.orEmpty()
                }.ifBlank { "未命名对话" }
            val workspace =
                session.workspaceId.ifBlank {
                    _state.value.conversations.firstOrNull { it.id == conversationId }?.workspaceId.orEmpty()
                }
            val agent =
                session.agentId.ifBlank {
                    _state.value.conversations.firstOrNull { it.id == conversationId }?.agentId.orEmpty()
                }
            Triple(active, permissionPrompt to questionPrompt, Triple(plan, rowList, Triple(title, workspace, agent)))
        }
        val (pendingApproval, pendingQuestion) = pendingPair
        val (plan, rows, names) = snapshot
        val (title, workspace, agent) = names

        val workspaceName = resolveProjectName(workspace)
        // put returns the previous flag; a conversation not seen before counts as not running.
        val previous = wasRunningByConversation.put(conversationId, inFlightActive) ?: false
        initializedConversations += conversationId

        if (pendingApproval != null) {
            // Each permission prompt notifies once, keyed by conversation and prompt id.
            val key = "perm:$conversationId:${pendingApproval.id}"
            if (notifiedEventKeys.add(key)) {
                // Body text: the command, else the subtitle, else the heading.
                val intent =
                    pendingApproval.command
                        ?: pendingApproval.displaySubtitle
                        ?: pendingApproval.displayHeading
                val allowOnce = pendingApproval.resolveAllowOption(PermissionAllowScope.Once)
                val allowSession = pendingApproval.resolveAllowOption(PermissionAllowScope.Session)
                val rejectOption = pendingApproval.rejectOption
                val actions =
                    buildList {
                        if (allowOnce != null) {
                            add(
                                SystemNotificationAction(
                                    label = "允许本次",
                                    actionKind = "perm_allow",
                                    conversationId = conversationId,
                                    targetId = pendingApproval.id,
                                    optionId = allowOnce.id,
                                ),
                            )
                        }
                        // The session-scope action is offered only when it is a different option
                        // from allow-once.
                        if (allowSession != null && allowSession.id != allowOnce?.id) {
                            add(
                                SystemNotificationAction(
                                    label = "本会话允许",
                                    actionKind = "perm_allow",
                                    conversationId = conversationId,
                                    targetId = pendingApproval.id,
                                    optionId = allowSession.id,
                                ),
                            )
                        }
                        if (rejectOption != null) {
                            add(
                                SystemNotificationAction(
                                    label = "拒绝",
                                    actionKind = "perm_reject",
                                    conversationId = conversationId,
                                    targetId = pendingApproval.id,
                                    optionId = rejectOption.id,
                                ),
                            )
                        }
                    }
                notifyAlertIfAllowed(
                    key,
                    "$workspaceName：需要批准操作权限",
                    "$title · $intent",
                    conversationId,
                    actions = actions,
                )
                presentAttentionToast(
                    CompanionAttentionToast(
                        id = key,
                        conversationId = conversationId,
                        workspaceId = workspace,
                        agentId = agent,
                        projectName = workspaceName,
                        title = "$workspaceName：需要批准操作权限",
                        subtitle = "$title · $intent",
                        kind = AttentionToastKind.Permission(pendingApproval),
                    ),
                )
            }
        }

        if (pendingQuestion != null) {
            // Each question notifies once per question id; its buttons confirm with "Yes" or
            // reject.
            val key = "question:$conversationId:${pendingQuestion.id}"
            if (notifiedEventKeys.add(key)) {
                val prompt = pendingQuestion.prompt.ifBlank { "Agent 需要你确认下一步方案" }
                notifyAlertIfAllowed(
                    key,
                    "$workspaceName：等待你的回答",
                    "$title · $prompt",
                    conversationId,
                    actions = listOf(
                        SystemNotificationAction(
                            label = "批准执行",
                            actionKind = "question_confirm",
                            conversationId = conversationId,
                            targetId = pendingQuestion.id,
                            optionId = "Yes",
                        ),
                        SystemNotificationAction(
                            label = "拒绝",
                            actionKind = "question_reject",
                            conversationId = conversationId,
                            targetId = pendingQuestion.id,
                            optionId = "",
                        ),
                    ),
                )
                presentAttentionToast(
                    CompanionAttentionToast(
                        id = key,
                        conversationId = conversationId,
                        workspaceId = workspace,
                        agentId = agent,
                        projectName = workspaceName,
                        title = "$workspaceName：等待你的回答",
                        subtitle = "$title · $prompt",
                        kind = AttentionToastKind.Question(pendingQuestion),
                    ),
                )
            }
        }

        // Completion needs all of: not the first snapshot, previously running, idle now, nothing
        // pending. The key includes sequence and row count, for example "done:c1:57:12", so a
        // later run gets its own alert.
        if (!isFirstSnapshot && previous && !inFlightActive && pendingApproval == null && pendingQuestion == null) {
            val lastRow = rows.lastOrNull()
            val key = "done:$conversationId:${session.lastSequence}:${rows.size}"
            if (notifiedEventKeys.add(key)) {
                // A failure is detected when the last row is turn_failed; its body, or else the
                // title, becomes the message.
                if (lastRow?.kind == "turn_failed") {
                    val body = lastRow.body.ifBlank { title }
                    notifyAlertIfAllowed(key, "$workspaceName · 会话执行异常", body, conversationId)
                    presentAttentionToast(
                        CompanionAttentionToast(
                            id = key,
                            conversationId = conversationId,
                            workspaceId = workspace,
                            agentId = agent,
                            projectName = workspaceName,
                            title = "$workspaceName：会话执行异常",
                            subtitle = body,
                            kind = AttentionToastKind.Failed(body),
                        ),
                    )
                    finishLiveActivity(conversationId, failedMessage = body)
                } else {
                    val body = "会话已完成"
                    notifyAlertIfAllowed(key, "$workspaceName · $body", title, conversationId)
                    presentAttentionToast(
                        CompanionAttentionToast(
                            id = key,
                            conversationId = conversationId,
                            workspaceId = workspace,
                            agentId = agent,
                            projectName = workspaceName,
                            title = "$workspaceName：$body",
                            subtitle = title,
                            kind = AttentionToastKind.Completed,
                        ),
                    )
                    finishLiveActivity(conversationId, failedMessage = null)
                }
            }
        }

        val plannedTasks = plan
        val completedTasks = plannedTasks.count { it.status == PlanTask.Status.Completed }
        // A plan counts as active while some tasks are unfinished, for example 3 of 5 done.
        val planActive = plannedTasks.isNotEmpty() && completedTasks < plannedTasks.size
        val blockedByPermission = pendingApproval != null
        val blockedByQuestion = pendingQuestion != null
        val blockedByHuman = blockedByPermission || blockedByQuestion

        // The island shows while running, while a plan is open or while waiting for a human;
        // otherwise an island owned by this conversation and not lingering is finished.
        if (inFlightActive || planActive || blockedByHuman) {
            liveActivityLingerJob?.cancel()
            liveActivityLingerJob = null
            activeLiveConversationId = conversationId
            val runStartedAt =
                liveRunStartMsByConversation.getOrPut(conversationId) { System.currentTimeMillis() }
            val latestTool = rows.lastOrNull { it.kind == "tool" }
            val toolCount = rows.count { it.kind == "tool" }
            val hasThinking = rows.any { it.kind == "reasoning" && it.body.isNotBlank() }
            val hasAssistantOutput = rows.lastOrNull()?.kind == "assistant"
            val approvalSummary =
                pendingApproval?.let { it.command ?: it.displaySubtitle ?: it.displayHeading }
                    ?: pendingQuestion?.prompt?.takeIf { it.isNotBlank() }
            val resolvedStage =
                resolveHumanStage(
                    tasks = plannedTasks,
                    completed = completedTasks,
                    activeTaskActive = planActive,
                    latestToolName = latestTool?.toolName?.let { name -> name.ifBlank { latestTool.title } },
                    toolCallCount = toolCount,
                    thinkingVisible = hasThinking,
                    speechVisible = hasAssistantOutput,
                    approvalPending = blockedByHuman,
                    approvalMessage = approvalSummary,
                )
            // Monotonic peak, starting from 0.12 for a conversation without an entry.
            val peak =
                maxOf(
                    livePeakProgressByConversation[conversationId] ?: 0.12f,
                    resolvedStage.progress,
                )
            livePeakProgressByConversation[conversationId] = peak
            // Plan runs show real plan progress; others show the peak. Clamped to 0.1–0.96 so the
            // bar neither starts empty nor fills before completion; for example a peak of 0.98
            // shows 0.96.
            val progressFraction =
                when {
                    planActive -> resolvedStage.progress
                    else -> peak
                }.coerceIn(0.1f, 0.96f)
            val liveState =
                TaskLiveActivityState(
                    conversationId = conversationId,
                    projectName = workspaceName,
                    conversationTitle = title,
                    phase = resolvedStage.phase,
                    stageTitle = resolvedStage.stageTitle,
                    stageSubtitle = resolvedStage.stageSubtitle,
                    progress = progressFraction,
                    completed = if (planActive) completedTasks else 0,
                    total = if (planActive) plannedTasks.size else 0,
                    stepCount = maxOf(toolCount, completedTasks),
                    isRunning = inFlightActive || blockedByHuman,
                    startedAtMs = runStartedAt,
                )
            // An equal state skips the flow update; the progress notification and the overlay are
            // refreshed every time.
            _state.update { if (it.liveActivity == liveState) it else it.copy(liveActivity = liveState) }
            SystemNotifier.notifyLiveTaskProgress(getApplication(), liveState)
            syncSystemIslandOverlay()
        } else if (activeLiveConversationId == conversationId && liveActivityLingerJob == null) {
            // 兜底：会话已停止且无待处理项时，确保灵动岛不残留
            finishLiveActivity(conversationId, failedMessage = null)
        }
    }

    /**
     * Only this conversation's island is finished. A running island becomes Failed or Completed,
     * stays for 20 s, then clears if no other conversation took over.
     */
    private fun finishLiveActivity(conversationId: String, failedMessage: String?) {
        val current = _state.value.liveActivity
        if (current == null || current.conversationId != conversationId) return
        // 已结束且正在延迟收起时不重复处理
        if (!current.isRunning && liveActivityLingerJob != null) {
            return
        }
        liveRunStartMsByConversation.remove(conversationId)
        livePeakProgressByConversation.remove(conversationId)
        val finished = if (failedMessage != null) {
            current.copy(
                phase = QualaTiaActivityPhase.Failed,
                stageTitle = "执行中断",
                stageSubtitle = failedMessage,
                isRunning = false
            )
        } else {
            // Completion fills the bar and, for plans, sets completed to the total.
            current.copy(
                phase = QualaTiaActivityPhase.Completed,
                stageTitle = "任务已完成",
                stageSubtitle = "全部开发步骤已执行完毕，点击查看结果",
                progress = 1f,
                completed = if (current.total > 0) current.total else current.completed,
                isRunning = false
            )
        }
        _state.update {
            it.copy(liveActivity = finished)
        }
        SystemNotifier.notifyLiveTaskProgress(getApplication(), finished)
        syncSystemIslandOverlay()
        liveActivityLingerJob?.cancel()
        // 结束状态保留 20 秒后再收起
        liveActivityLingerJob = viewModelScope.launch {
            kotlinx.coroutines.delay(20_000)
            // If another conversation took the island meanwhile, its activity is kept.
            if (activeLiveConversationId == conversationId) {
                activeLiveConversationId = null
                _state.update { it.copy(liveActivity = null) }
                SystemNotifier.cancelLiveTaskProgress(getApplication())
                syncSystemIslandOverlay()
            }
        }
    }

    /**
     * Picks phase and progress: approval wait first, then the kind of the latest tool by keywords
     * in its name, then visible assistant speech, then visible thinking, else a preparing stage at
     * 0.16.
     */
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
        // With a plan: completed/total clamped to 0.15–0.94, so 2/5 gives 0.4. Without one it
        // grows with tool calls: (1 − e^(−0.22·max(1, n)))·0.74 + 0.16, at most 0.92. One call
        // gives about 0.31 and five about 0.65.
        val planProgress = if (activeTaskActive && tasks.isNotEmpty()) {
            (completed.toFloat() / tasks.size).coerceIn(0.15f, 0.94f)
        } else {
            ((1 - exp(-max(1, toolCallCount) * 0.22)).toFloat() * 0.74f + 0.16f).coerceAtMost(0.92f)
        }
        // Waiting for approval keeps at least 0.55.
        if (approvalPending) {
            return ResolvedStage(
                phase = QualaTiaActivityPhase.WaitingInput,
                stageTitle = "等待你确认",
                stageSubtitle = approvalMessage ?: "需要批准操作权限或确认执行方案",
                progress = planProgress.coerceAtLeast(0.55f)
            )
        }
        val tool = latestToolName?.lowercase().orEmpty()
        if (tool.isNotEmpty()) {
            // Keyword order matters: edit, write, patch, create and replace win over test and read
            // words, so "write_test" is Developing. Floors: 0.58 developing, 0.74 verifying, 0.36
            // exploring, 0.5 for other tools.
            return when {
                tool.contains("edit") || tool.contains("write") || tool.contains("patch") ||
                    tool.contains("create") || tool.contains("replace") -> ResolvedStage(
                    phase = QualaTiaActivityPhase.Developing,
                    stageTitle = "代码开发中",
                    stageSubtitle = "正在编写与修改项目模块",
                    progress = planProgress.coerceAtLeast(0.58f)
                )
                tool.contains("bash") || tool.contains("exec") || tool.contains("run") ||
                    tool.contains("shell") || tool.contains("terminal") ||
                    tool.contains("test") || tool.contains("check") ||
                    tool.contains("build") -> ResolvedStage(
                    phase = QualaTiaActivityPhase.Verifying,
                    stageTitle = "调试验证中",
                    stageSubtitle = "正在执行构建或测试验证",
                    progress = planProgress.coerceAtLeast(0.74f)
                )
                tool.contains("read") || tool.contains("search") || tool.contains("grep") ||
                    tool.contains("find") || tool.contains("list") || tool.contains("view") ||
                    tool.contains("tree") || tool.contains("glob") -> ResolvedStage(
                    phase = QualaTiaActivityPhase.Exploring,
                    stageTitle = "查阅项目中",
                    stageSubtitle = "正在检索项目结构与依赖关系",
                    progress = planProgress.coerceAtLeast(0.36f)
                )
                else -> ResolvedStage(
                    phase = QualaTiaActivityPhase.Developing,
                    stageTitle = "代码开发中",
                    stageSubtitle = "正在调用研发工具推进任务",
                    progress = planProgress.coerceAtLeast(0.5f)
                )
            }
        }
        // Speech is checked before thinking, so a turn that has reached its reply shows the
        // summarizing stage at 0.88 or more.
        if (speechVisible) {
            return ResolvedStage(
                phase = QualaTiaActivityPhase.Summarizing,
                stageTitle = "整理回复中",
                stageSubtitle = "正在生成总结与解决方案",
                progress = planProgress.coerceAtLeast(0.88f)
            )
        }
        if (thinkingVisible) {
            return ResolvedStage(
                phase = QualaTiaActivityPhase.Thinking,
                stageTitle = "思考规划中",
                stageSubtitle = "正在分析需求与梳理实现路径",
                progress = planProgress.coerceAtLeast(0.24f)
            )
        }
        return ResolvedStage(
            phase = QualaTiaActivityPhase.Thinking,
            stageTitle = "准备执行中",
            stageSubtitle = "Dimo 正在同步工作区状态",
            progress = 0.16f
        )
    }

    internal fun rebuildInbox() {
        // Gathers pending items from every open session, locking each one while reading; an equal
        // list skips the update.
        val items = sessions.values.flatMap { session -> synchronized(session) { EventFold.pendingItems(session) } }
        _state.update { if (it.inbox == items) it else it.copy(inbox = items) }
    }

    internal fun upsertProfile(profile: HostProfile, select: Boolean) {
        // Replaces the profile with the same host id and appends it at the end of the list.
        val list = _state.value.profiles.filterNot { it.hostId == profile.hostId } + profile
        val selectedId = if (select) profile.hostId else _state.value.selectedHostId
        // Selecting another host resets the new-conversation seeding; the list is then persisted
        // and, when signed in, pushed to the account.
        if (selectedId != _state.value.selectedHostId) didSeedKnownConversations = false
        persist { it.copy(profiles = list, selectedHostId = selectedId) }
        _state.update { it.copy(profiles = list, selectedHostId = selectedId) }
        // 已登录时把本地主机推送到账户
        if (_state.value.accountSignedIn) pushLocalHostsToAccount()
    }

    /** 在浏览器中打开账户站点下的指定路径。 */
    fun openAccountSitePath(path: String) {
        // Adds a missing leading slash. NEW_TASK is needed because the application context starts
        // the activity; failures are ignored.
        val p = if (path.startsWith("/")) path else "/$path"
        try {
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

    fun sendLoginCode(target: String) {
        // One code request at a time. Success sets the resend time to now + seconds·1000, so 60
        // means one minute later; a failure uses the server's retryAfter when given and otherwise
        // keeps the old time.
        if (_state.value.accountSendingCode) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    accountSendingCode = true,
                    accountError = null,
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
                                    System.currentTimeMillis() + retryAfter * 1000L
                                } else it.accountCodeResendAtMs,
                            accountError = loginErrorMessage(err),
                        )
                    }
                }
        }
    }

    fun startOAuthLogin(provider: String, openUrl: (String) -> Unit) {
        // Starts a device login, clears the signing-in flag, opens the provider URL carrying the
        // verify URL, then polls until login or expiry.
        if (_state.value.accountSigningIn) return
        accountLoginPollJob?.cancel()
        viewModelScope.launch {
            _state.update {
                it.copy(
                    accountSigningIn = true,
                    accountError = null,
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
                    openUrl(AccountAuthRequests.oauthStartUrl(QualaTiaAccountRepository.SITE_BASE_URL, provider, login.verifyUrl))
                    pollOAuthLogin(login)
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            accountSigningIn = false,
                            accountError = loginErrorMessage(err),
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
                accountError = null,
            )
        }
    }

    private fun runAccountSignIn(signIn: suspend () -> Unit) {
        // Shared flow for password and code sign-in: ignored while a sign-in is running, cancels a
        // pending OAuth poll, and completes the login on success.
        if (_state.value.accountSigningIn) return
        accountLoginPollJob?.cancel()
        viewModelScope.launch {
            _state.update {
                it.copy(
                    accountSigningIn = true,
                    accountError = null,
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
                            accountError = loginErrorMessage(err),
                        )
                    }
                }
        }
    }

    /** 轮询设备登录结果，有效期至少 30 秒。 */
    private fun pollOAuthLogin(login: QualaTiaDeviceLogin) {
        // The window lasts at least 30 s: expiresIn 10 gives 30 s, 600 gives 600 s.
        val expiresAt = System.currentTimeMillis() + login.expiresIn.coerceAtLeast(30) * 1000L
        accountLoginPollJob =
            viewModelScope.launch {
                pollOAuthLoginLoop(expiresAt, login)
                // Reached when the deadline passes, or when a poll ends on a denial or another final
                // error, without a login; both show the same message as an expired login.
                if (isActive && !_state.value.accountSignedIn) _state.update {
                    it.copy(accountSigningIn = false, accountError = "登录已过期，请重新发起")
                }
            }
    }

    /**
     * Clears the prompt and the code state, refreshes the account as a fresh login (which may
     * auto-connect to a single desktop), and rescans the LAN.
     */
    internal fun completeAccountLogin() {
        setAccountLoginRequested(false)
        _state.update {
            it.copy(
                accountSignedIn = true,
                accountSigningIn = false,
                accountCodeSent = false,
                accountCodeResendAtMs = 0,
                accountError = null,
            )
        }
        refreshAccount(justLoggedIn = true)
        discoverHosts()
    }

    internal fun bringAppToForeground() {
        val ctx = getApplication<Application>()
        try {
            val intent =
                Intent(ctx, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            // CLEAR_TOP with SINGLE_TOP reuses a running activity instead of stacking a new one;
            // errors are ignored.
            ctx.startActivity(intent)
        } catch (_: Throwable) {
        }
    }

    /**
     * Account errors map through AccountAuthErrors by code and fields; anything else gets a
     * generic retry text.
     */
    private fun loginErrorMessage(err: Throwable): String =
        if (err is QualaTiaAccountException) {
            AccountAuthErrors.message(err.code, err.fields)
        } else {
            "登录失败，请重试"
        }

    fun signOutAccount() {
        // Account caches and jobs are reset before the sign-out call, and the login prompt is
        // requested again afterwards. Saved host profiles and their tokens are kept.
        if (_state.value.accountSigningOut) return
        accountLoginPollJob?.cancel()
        accountLoginPollJob = null
        connectPollJob?.cancel()
        lastPushedSavedHostsSignature = null
        rawAccountDesktops = emptyList()
        removedAccountHostIds.clear()
        viewModelScope.launch {
            _state.update { it.copy(accountSigningOut = true) }
            accountRepo.signOut()
            setAccountLoginRequested(true)
            _state.update {
                it.copy(
                    accountSignedIn = false,
                    accountOverview = null,
                    accountDesktops = emptyList(),
                    accountSavedHosts = emptyList(),
                    accountSigningOut = false,
                    accountError = null,
                    desktopConnect = null,
                )
            }
        }
    }

    internal fun setAccountLoginRequested(requested: Boolean) {
        prefs.edit().putBoolean("account_login_requested", requested).apply()
        _state.update { it.copy(accountLoginRequested = requested) }
    }

    fun refreshAccount(justLoggedIn: Boolean = false) {
        // No token: mark signed out and close the sheet. Otherwise fetch the overview. Success
        // starts a forced host sync; "signed_out" clears all account data; other errors keep the
        // lists and turn a Syncing sheet into Failed.
        if (accountRepo.token == null) {
            _state.update {
                it.copy(
                    accountSignedIn = false,
                    accountOverview = null,
                    desktopConnect = null,
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    accountSignedIn = true,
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
                        accountSignedIn = true,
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
                            accountSignedIn = false,
                            accountOverview = null,
                            accountDesktops = emptyList(),
                            accountSavedHosts = emptyList(),
                            accountLoading = false,
                            desktopConnect = null,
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
                                    sheet.copy(
                                        stage = DesktopConnectStage.Failed("同步失败，请重试", null),
                                    )
                                } else null
                            } ?: it.desktopConnect,
                        )
                    }
                }
            }
        }
    }

    // 生成与顺序无关的已保存主机签名。
    private fun savedHostsSignature(items: List<QualaTiaSyncableHostProfile>): String {
        // Each entry is "host|device|token", with fallbacks from profile id and host. Sorting
        // makes the signature independent of list order, so reordering alone doesn't trigger a
        // push.
        return items
            .map { item ->
                val host = AccountDesktops.rawHostId(item.hostId.ifBlank { item.profileId })
                val device = item.deviceId.ifBlank { host }
                "$host|$device|${item.accessToken}"
            }
            .sorted()
            .joinToString("\n")
    }

    /**
     * Fetches probed desktops and saved hosts, merges remote saved hosts into the local profiles
     * and pushes local hosts if they differ. Then, in one state update, it publishes the desktops,
     * picks any single-desktop auto-connect and adjusts the sheet.
     */
    fun syncAccountHosts(forcePush: Boolean = false, justLoggedIn: Boolean = false) {
        if (accountRepo.token == null) return
        viewModelScope.launch {
            // Show the refreshing state right away while the account requests run.
            _state.update { it.copy(accountSyncingHosts = true) }

            val relayBase = currentAccountRelayBase()
            val desktopsResult = runCatching { accountRepo.fetchProbedDesktops(relayBase) }

            val hostsResult = runCatching { accountRepo.fetchSavedHosts() }
            // A failed saved-host fetch counts as an empty remote list, so non-empty local hosts
            // differ and get pushed when forced or not yet pushed.
            var remote = hostsResult.getOrDefault(emptyList())
            mergeRemoteAccountProfiles(remote)
            // A failed desktop fetch keeps the previous raw list.
            desktopsResult.getOrNull()?.let { rawAccountDesktops = it }
            val local = exportSyncableProfiles()
            val localSignature = savedHostsSignature(local)
            val remoteSignature = savedHostsSignature(remote)
            // Push only when the local hosts differ from the account copy and were not already
            // pushed, unless a push is forced.
            val needPush = local.isNotEmpty() && localSignature != remoteSignature &&
                (forcePush || localSignature != lastPushedSavedHostsSignature)
            // Matching copies only record the signature, without a push.
            if (local.isNotEmpty() && localSignature == remoteSignature) {
                lastPushedSavedHostsSignature = localSignature
            } else if (needPush) {
                val put = runCatching { accountRepo.putSavedHosts(local) }
                if (put.isSuccess) {
                    lastPushedSavedHostsSignature = localSignature
                    remote = put.getOrThrow()
                }
            }

            // Decide the auto-connect target and the connect sheet inside the same state
            // transaction that publishes the new desktop list and clears the refreshing flag.
            var autoConnectTarget: AccountDesktop? = null
            _state.update { current ->
                val desktops = desktopsResult
                    .map { filterAndDeduplicateAccountDesktops(it, current.discoveredHosts, current.profiles) }
                    .getOrDefault(current.accountDesktops)
                // Auto-connect needs exactly one desktop, no Online state, no open sheet, and
                // either a fresh login or a first launch with no profiles and auto-connect on.
                if (desktops.size == 1 &&
                    current.connection != ConnectionState.Online &&
                    current.desktopConnect == null &&
                    (justLoggedIn || (!didAttemptInitialAccountAutoConnect && current.profiles.isEmpty() && current.autoConnect))
                ) {
                    didAttemptInitialAccountAutoConnect = true
                    autoConnectTarget = desktops.single()
                }
                val desktopConnect = current.desktopConnect
                // A Syncing sheet becomes Choosing with the first desktop selected, or Failed.
                // After a fresh login without auto-connect a new sheet opens. An already open
                // sheet keeps its selection if it is still listed.
                val sheet = if (desktopConnect != null && desktopConnect.stage == DesktopConnectStage.Syncing) {
                    if (desktopsResult.isSuccess) {
                        desktopConnect.copy(
                            stage = DesktopConnectStage.Choosing,
                            selectedHostId = desktops.firstOrNull()?.hostId,
                        )
                    } else {
                        desktopConnect.copy(stage = DesktopConnectStage.Failed("同步失败，请重试", null))
                    }
                } else if (justLoggedIn && autoConnectTarget == null && current.connection != ConnectionState.Online) {
                    DesktopConnectSheet(
                        if (desktopsResult.isSuccess) {
                            DesktopConnectStage.Choosing
                        } else {
                            DesktopConnectStage.Failed("同步失败，请重试", null)
                        },
                        desktops.firstOrNull()?.hostId,
                    )
                } else if (desktopConnect != null) {
                    // Keep the selection if it is still listed, otherwise fall back to the first desktop.
                    val selected = desktopConnect.selectedHostId
                    val stillListed = selected != null && desktops.any { it.hostId == selected }
                    desktopConnect.copy(selectedHostId = if (stillListed) selected else desktops.firstOrNull()?.hostId)
                } else {
                    desktopConnect
                }
                current.copy(
                    accountDesktops = desktops,
                    accountSavedHosts = remote,
                    accountSyncingHosts = false,
                    desktopConnect = sheet,
                    isAutoConnectingInBackground = autoConnectTarget != null,
                    autoConnectingHostName = autoConnectTarget?.displayName,
                )
            }

            // Start the auto-connect outside the transaction since it kicks off work of its own.
            autoConnectTarget?.let {
                connectDesktopTarget(DesktopConnectTarget.Account(it), silentUntilNeeded = true)
            }
        }
    }

    private fun pushLocalHostsToAccount() {
        // Pushes only a non-empty list whose signature differs from the last one pushed; a failed
        // push leaves the signature unchanged, so the next call tries again.
        if (accountRepo.token == null) return
        viewModelScope.launch {
            val local = exportSyncableProfiles()
            if (local.isEmpty()) return@launch
            val localSignature = savedHostsSignature(local)
            if (localSignature == lastPushedSavedHostsSignature) return@launch
            val result = runCatching { accountRepo.putSavedHosts(local) }
            if (result.isSuccess) {
                val merged = result.getOrThrow()
                lastPushedSavedHostsSignature = localSignature
                _state.update { it.copy(accountSavedHosts = merged) }
            }
        }
    }

    /**
     * Migrates the local profiles, then adds each remote saved host that has a token, a real id
     * and an origin and isn't already known by id or origin, storing its token under the raw id.
     * Saves only if something changed.
     */
    private fun mergeRemoteAccountProfiles(remoteSaved: List<QualaTiaSyncableHostProfile>) {
        val localRelay = PairingClient.DEFAULT_OFFICIAL_RELAY_BASE.trimEnd(*charArrayOf())
        val current = _state.value.profiles.toMutableList()
        var mutated = false
        for (i in current.indices) {
            val migrated = migrateProfileOrigins(current[i])
            if (migrated != current[i]) {
                current[i] = migrated
                mutated = true
            }
        }
        for (saved in remoteSaved) {
            if (saved.accessToken.isBlank()) continue
            val rawHostId = AccountDesktops.rawHostId(saved.hostId.ifBlank { saved.profileId })
            if (rawHostId.isBlank() || AccountDesktops.isPlaceholderHostId(rawHostId)) continue
            var origin = PairingClient.migrateLegacyRelayOrigin(saved.origin.trim().trimEnd(*charArrayOf()))
            if (origin.isBlank() || origin.contains("") || origin.contains("localhost")) {
                if (saved.hostId.isNotBlank() && localRelay.isNotEmpty()) {
                    origin = localRelay + "" + AccountDesktops.rawHostId(saved.hostId)
                }
            }
            origin = PairingClient.migrateLegacyRelayOrigin(origin)
            if (origin.isBlank()) continue
            // Skip hosts already known locally by id or by any of their origins
            val duplicate = current.any {
                it.lastSuccessOrigin == origin ||
                    AccountDesktops.rawHostId(it.hostId) == rawHostId ||
                    it.reachability.any { reachability -> reachability.origin == origin }
            }
            if (duplicate) continue
            credentials.put(rawHostId, saved.accessToken)
            current += HostProfile(
                hostId = rawHostId,
                name = saved.name.takeUnless(AccountDesktops::isGenericHostName).orEmpty(),
                deviceId = saved.deviceId.ifBlank { saved.profileId },
                reachability = listOf(StoredReachability(origin, "published")),
                lastSuccessOrigin = origin,
                lastSyncAt = System.currentTimeMillis(),
            )
            mutated = true
        }
        if (!mutated) return
        // Keeps the current selection; with none, the first profile is selected.
        val selected = _state.value.selectedHostId ?: current.firstOrNull()?.hostId
        persist { it.copy(profiles = current, selectedHostId = selected) }
        _state.update { it.copy(profiles = current, selectedHostId = selected) }
    }

    /**
     * One account record per raw host id, built from profiles that have a token and an origin;
     * blank and placeholder ids are skipped.
     */
    private fun exportSyncableProfiles(): List<QualaTiaSyncableHostProfile> {
        val now = Instant.now().toString()
        val latestByHost = linkedMapOf<String, Pair<Long, QualaTiaSyncableHostProfile>>()
        _state.value.profiles.forEach { profile ->
            val token = credentials.get(profile.hostId)?.takeIf { it.isNotBlank() } ?: return@forEach
            val origin = (profile.lastSuccessOrigin ?: profile.reachability.firstOrNull()?.origin)
                ?.let(PairingClient::migrateLegacyRelayOrigin)
                ?: return@forEach
            val rawHostId = AccountDesktops.rawHostId(profile.hostId)
            if (rawHostId.isBlank() || AccountDesktops.isPlaceholderHostId(rawHostId)) return@forEach
            val syncable = QualaTiaSyncableHostProfile(
                hostId = rawHostId,
                deviceId = profile.deviceId?.takeIf { it.isNotBlank() } ?: rawHostId,
                profileId = rawHostId,
                name = profile.name,
                origin = origin,
                provisionKind = "http",
                accessToken = token,
                lastConnectedAt = now,
                updatedAt = now,
            )
            val timestamp = profile.lastSyncAt ?: 0L
            val previous = latestByHost[rawHostId]
            // When two profiles share a raw id, the newer lastSyncAt wins and a tie goes to the
            // later profile.
            if (previous == null || timestamp >= previous.first) latestByHost[rawHostId] = timestamp to syncable
        }
        return latestByHost.values.map { it.second }
    }

    private fun describeAccountError(err: Throwable): String {
        if (err is QualaTiaAccountException) {
            return when (err.code) {
                "network" -> "无法连接到 Dimo 账号服务，请检查网络后重试"
                "signed_out" -> ""
                else -> "" + err.code + ""
            }
        }
        return err.message ?: ""
    }

    /**
     * Builds StoredState from the current UI state, applies transform and writes the result on IO.
     * Some callers persist before updating _state, so the transform itself must carry the change.
     */
    private fun persist(transform: (StoredState) -> StoredState) {
        val value = _state.value
        val next = transform(
            StoredState(
                value.selectedHostId,
                value.profiles,
                value.appearance,
                value.streamDisplay,
                value.accent,
                value.language,
                value.confirmHighRiskApproval,
                value.muteForegroundNotifications,
                value.customRelayOrigin,
            )
        )
        // Example: request 5 is written first; a late job for request 4 then sees 4 ≤ 5 and skips
        // its older snapshot.
        val seq = synchronized(persistLock) { ++persistRequested }
        viewModelScope.launch(Dispatchers.IO) {
            synchronized(persistLock) {
                if (seq > persistWritten) {
                    profiles.save(next)
                    persistWritten = seq
                }
            }
        }
    }

    internal fun selectedProfile(): HostProfile? = _state.value.profiles.firstOrNull { it.hostId == _state.value.selectedHostId }
    private fun selectedConversation(id: String): ConversationSummary? {
        val state = _state.value
        return state.conversations.firstOrNull { it.id == id }
    }

    /**
     * Resolves the target from the selected profile: the active origin, else its last success
     * origin, plus its token. A missing profile or origin throws IllegalStateException; a missing
     * token throws AuthRequiredException, which fail() turns into revocation.
     */
    internal fun live(): Pair<HostOrigin, String> {
        val profile = selectedProfile() ?: error("")
        val origin = _state.value.activeOrigin ?: profile.lastSuccessOrigin ?: error("没有可用地址")
        val token = credentials.get(profile.hostId) ?: throw AuthRequiredException()
        return HostOrigin.parse(origin) to token
    }
    /**
     * Same fallback chain as currentCollaborationWorkspaceId, except that an explicit project id
     * comes first.
     */
    fun activeWorkspaceIdForProject(projectId: String?): String {
        val state = _state.value
        val project = projectId ?: state.selectedProjectId ?: state.catalog?.projects?.firstOrNull()?.id
        return state.catalog?.workspaces
            ?.firstOrNull { project == null || it.projectId == project }
            ?.id
            ?: state.conversations.firstOrNull()?.workspaceId
            ?: ""
    }

    suspend fun fetchKanbanSessions(projectId: String?): List<KanbanSessionSummary> {
        val (origin, token) = live()
        // Uses the cached catalog, else fetches one without storing it. A blank project covers
        // every workspace, and project ids match case-insensitively.
        val catalog = _state.value.catalog
            ?: withContext(Dispatchers.IO) { api.catalog(origin, token) }
        val workspaceIds = if (projectId.isNullOrBlank()) {
            catalog.workspaces.map { it.id }
        } else {
            catalog.workspaces
                .filter { it.projectId.equals(projectId, ignoreCase = true) }
                .map { it.id }
        }
        return withContext(Dispatchers.IO) {
            fetchKanbanSessions(origin, token, workspaceIds)
        }
    }

    // ---------- Monitor mini-view (live per-session transcript) ----------

    /**
     * Rebuilds a [TimelineSession] from the session's timeline rows and returns the most recent
     * non-blank body, or null. A failed fetch is treated as an empty timeline.
     */
    suspend fun fetchMonitorPreview(sessionId: String): String? {
        val (origin, token) = live()
        return withContext(Dispatchers.IO) {
            // A fetch failure reaches the caller, which shows it in place of the preview.
            val rows = api.timelineRows(origin, token, sessionId)
            val stream = TimelineSession().also { it.conversationId = sessionId }
            EventFold.applyTimelineRows(stream, rows)
            stream.rows.lastOrNull { it.body.isNotBlank() }?.body
        }
    }

    // Each Kanban mutation runs on the IO dispatcher and then reloads the conversations;
    // a failing reload is ignored.

    suspend fun mutateKanbanSessionStatus(sessionId: String, status: KanbanSessionStatus) {
        val (origin, token) = live()
        // The reload errors are swallowed, so only the mutation itself can fail the call.
        withContext(Dispatchers.IO) { api.updateKanbanSessionStatus(origin, token, sessionId, status) }
        runCatching { loadConversations() }
    }

    suspend fun mutateKanbanSessionPinned(sessionId: String, pinned: Boolean) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.setKanbanSessionPinned(origin, token, sessionId, pinned) }
        runCatching { loadConversations() }
    }

    suspend fun mutateKanbanSessionRename(sessionId: String, name: String?) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.renameKanbanSession(origin, token, sessionId, name) }
        runCatching { loadConversations() }
    }

    suspend fun mutateKanbanSessionDelete(sessionId: String) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.deleteKanbanSession(origin, token, sessionId) }
        runCatching { loadConversations() }
    }

    /*
     * Each call reads live() on the caller's dispatcher and runs the network work on Dispatchers.IO.
     * Request failures propagate to the caller, except the reload after a fork.
     */
    // ===== Kanban actions =====

    suspend fun mutateKanbanSessionViewed(sessionId: String) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.markKanbanSessionViewed(origin, token, sessionId) }
    }

    suspend fun mutateKanbanSessionFork(sessionId: String): String? {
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
        // Three requests in sequence on IO; any failure fails the whole call.
        val (origin, token) = live()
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
            // Members are requested only for group spaces.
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
        // latest defaults to true only when neither cursor is given.
        val (origin, token) = live()
        return withContext(Dispatchers.IO) {
            api.collabMessagesPage(origin, token, spaceId, limit, sinceSeq, beforeSeq, latest)
        }
    }

    suspend fun fetchCollabSpaceMembersOnly(spaceId: String): List<CollabSpaceMember> {
        val (origin, token) = live()
        return withContext(Dispatchers.IO) { api.collabSpaceMembers(origin, token, spaceId) }
    }

    suspend fun postCollabMessage(spaceId: String, content: String, to: List<String> = emptyList(), inReplyTo: String? = null, delaySeconds: Int? = null, operationId: String = UUID.randomUUID().toString().lowercase()) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.collabPostMessage(origin, token, spaceId, content, to, inReplyTo, delaySeconds, operationId) }
    }

    suspend fun reactCollab(spaceId: String, messageId: String, emoji: String) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.collabReact(origin, token, spaceId, messageId, emoji) }
    }

    suspend fun markCollabThreadRead(threadId: String, seq: Int? = null, read: Boolean = true) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { markCollabThreadReadOnHost(read, origin, token, threadId, seq) }
    }

    suspend fun execCollabCommand(operation: String, input: Map<String, Any?>) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.collaboration(origin, token, operation, input) }
    }

    suspend fun createCollabAssistantFull(workspaceId: String, name: String, agentId: String?, roleId: String?, personaPrompt: String?, avatar: CollabBotAvatarConfig, isSupervisor: Boolean, targetSpaceId: String? = null) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) {
            // The member is created first; its returned conversation id is what joins it to the
            // target space.
            val conversationId = api.collabCreateMember(origin, token, workspaceId, name, agentId, roleId, personaPrompt, avatar, avatar.color, isSupervisor)
            // Join the new member to the target space only when both ids are present
            if (!targetSpaceId.isNullOrBlank() && !conversationId.isNullOrBlank()) api.collabAddMemberToSpace(origin, token, targetSpaceId, conversationId, name)
        }
    }

    suspend fun addCollabMemberToSpace(spaceId: String, conversationId: String, nickname: String) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.collabAddMemberToSpace(origin, token, spaceId, conversationId, nickname) }
    }

    suspend fun resolveCollabMemberSession(memberId: String, threadId: String): String? {
        val (origin, token) = live()
        return withContext(Dispatchers.IO) { api.collabResolveSession(origin, token, memberId, threadId) }
    }

    suspend fun resolveCollabPendingCard(cardId: String, decision: String? = null, answer: String? = null, declined: Boolean = false) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.collabResolveCard(origin, token, cardId, decision, answer, declined) }
    }

    suspend fun cancelCollabSpaceTurn(spaceId: String, memberId: String) {
        val (origin, token) = live()
        withContext(Dispatchers.IO) { api.collabCancelSpaceTurn(origin, token, spaceId, memberId) }
    }

    fun openHandoff(conversationId: String) {
        // Resets the handoff state and loads provider instances; a failure shows an error inside
        // the sheet rather than going through fail().
        _handoff.value = HandoffUiState(
            open = true,
            conversationId = conversationId,
            loadingInstances = true,
        )
        viewModelScope.launch {
            runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { providerInstancesOnHost(origin, token) }
            }.onSuccess { groups ->
                _handoff.update { it.copy(instances = groups, loadingInstances = false) }
            }.onFailure { e ->
                _handoff.update {
                    it.copy(loadingInstances = false, instancesError = e.message ?: "无法读取账号实例")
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
            it.copy(targetEngine = engine, targetInstanceId = instanceId, preview = null, error = null, done = false)
        }
    }

    fun previewHandoff() {
        val h = _handoff.value
        // Needs a chosen engine and no request in flight; the preview uses the state captured at
        // call time.
        if (h.targetEngine.isBlank() || h.busy) return
        _handoff.update { it.copy(preview = null, busy = true, error = null) }
        viewModelScope.launch {
            runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { previewHandoffOnHost(origin, token, h) }
            }.onSuccess { p ->
                _handoff.update { it.copy(busy = false, preview = p) }
            }.onFailure { e ->
                _handoff.update { it.copy(busy = false, error = e.message ?: "预览失败") }
            }
        }
    }

    fun confirmHandoff() {
        val h = _handoff.value
        // Also needs write access; success marks the sheet done and reloads the catalog silently.
        if (h.targetEngine.isBlank() || h.busy || !_state.value.connection.allowsWrites) return
        _handoff.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            runCatching {
                val (origin, token) = live()
                withContext(Dispatchers.IO) { confirmHandoffRequest(this@CompanionModel, origin, token, h) }
            }.onSuccess {
                // 切换成功后静默刷新目录。
                _handoff.update { it.copy(busy = false, done = true) }
                loadCatalogSilent()
            }.onFailure { e ->
                _handoff.update { it.copy(busy = false, error = e.message ?: "切换失败") }
            }
        }
    }

    suspend fun fetchRolesAndTeams(workspaceId: String?): Pair<List<SubagentRoleItem>, List<CollabTeam>> {
        val (origin, token) = live()
        return withContext(Dispatchers.IO) {
            val roles = api.listSubagentRoles(origin, token, workspaceId.orEmpty())
            val teams = api.collabTeamsList(origin, token, workspaceId.orEmpty())
            roles to teams
        }
    }

    suspend fun fetchCollabDetailData(
        workspaceId: String?,
        spaceId: String?,
        isGroup: Boolean,
        memberIdentityId: String?,
    ): CollabDetailBundle {
        val (origin, token) = live()
        return withContext(Dispatchers.IO) {
            fetchCollabDetailData(
                isGroup = isGroup,
                origin = origin,
                token = token,
                spaceId = spaceId.orEmpty(),
                workspaceId = workspaceId.orEmpty(),
                memberIdentityId = memberIdentityId,
            )
        }
    }

    private fun updateSideChat(conversationId: String, fn: (SideChatUiState) -> SideChatUiState) {
        _sideChats.update { prev ->
            val cur = prev[conversationId] ?: SideChatUiState()
            prev + (conversationId to fn(cur))
        }
    }

    fun sendSideChat(conversationId: String, prompt: String, items: List<TimelineItem>) {
        val text = prompt.trim()
        val cur = _sideChats.value[conversationId] ?: SideChatUiState()
        // Blank prompts and a second send while one is running are ignored.
        if (text.isEmpty() || cur.sending) return
        // The history sent excludes the new user message, and the conversation's timeline items
        // become the context.
        val history = cur.messages
        // The side chat id from state is reused for follow-ups; clearSideChat drops it along with
        // the history.
        val reqId = cur.sideChatId
        val userMessage = SideChatMessage(UUID.randomUUID().toString(), "user", text)
        updateSideChat(conversationId) { it.copy(messages = it.messages + userMessage, sending = true) }
        val context = buildSideChatContext(items)
        sideChatJobs[conversationId] =
            viewModelScope.launch {
                runCatching {
                    val (origin, token) = live()
                    withContext(Dispatchers.IO) {
                        sideChatApi.sideChatSend(origin, token, conversationId, reqId, text, context, history)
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
                    // Auth errors go to fail() and only clear the sending flag; other errors
                    // become an error message in the chat.
                    if (error is AuthRequiredException) {
                        fail(error)
                        updateSideChat(conversationId) { it.copy(sending = false) }
                    } else {
                        val raw = error.message.orEmpty()
                        val errorText =
                            when {
                                // Messages containing "cancelled" or a timeout phrase map to fixed
                                // texts; otherwise the raw message shows, or a fixed text when it
                                // is blank.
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
        // Only while sending: cancels the local job, appends the fixed abort message and asks the
        // host to stop, passing the state captured before the update.
        val cur = _sideChats.value[conversationId] ?: return
        if (!cur.sending) return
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
                    abortSideChatOnIo(origin, token, conversationId, cur)
                }
            }.onFailure { fail(it) }
        }
    }

    fun clearSideChat(conversationId: String) {
        // The job is cancelled before the entry is removed, so a late reply can't be added to the
        // next side chat under the same conversation.
        sideChatJobs.remove(conversationId)?.cancel()
        // Dropping the whole entry makes the next send start with a fresh id and empty history.
        _sideChats.update { it - conversationId }
    }

    internal fun fail(error: Throwable) {
        // Auth failures take the app offline instead of showing a notice.
        if (error is AuthRequiredException) {
            handleForcedOfflineByRevocation()
            return
        }
        val text = error.message.orEmpty()
        // Messages containing "is not registered", timeout phrases, a failed host health check or
        // a relay path get fixed texts; others show their own message, and empty ones a generic
        // text.
        val message =
            when {
                text.contains("is not registered") -> "\u7535\u8111\u7aef\u9700\u8981\u66f4\u65b0\u540e\u91cd\u542f"
                text.contains("timeout", ignoreCase = true) || text.contains("timed out", ignoreCase = true) -> "\u8fde\u63a5\u8d85\u65f6"
                text.contains("Host health check", ignoreCase = true) || text.contains("/t/") -> "\u7535\u8111\u7aef\u6682\u672a\u54cd\u5e94\uff0c\u8bf7\u786e\u8ba4\u7535\u8111\u5728\u7ebf"
                text.isNotBlank() -> text
                else -> "\u8bf7\u6c42\u5931\u8d25"
            }
        // The notice shows as an error and is dismissed after 3500 ms.
        _state.update { it.copy(error = message) }
        scheduleAutoDismissNotice(3500L)
    }

    /**
     * The island phase, title, subtitle and progress chosen by resolveHumanStage.
     */
    private data class ResolvedStage(
        val phase: QualaTiaActivityPhase,
        val stageTitle: String,
        val stageSubtitle: String,
        val progress: Float,
    )
}
