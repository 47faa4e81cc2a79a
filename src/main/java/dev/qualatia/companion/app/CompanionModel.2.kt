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
import dev.qualatia.companion.app.ui.theme.AccentChoice
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private var accountLoginPollJob: Job? = null
    private var activeInlineConversationId: String? = null
    @Volatile private var activeLiveConversationId: String? = null
    private var autoReconnectJob: Job? = null
    @Volatile private var boostPollingUntil = 0L
    private var connectPollJob: Job? = null
    @Volatile private var didAttemptInitialAccountAutoConnect = false
    @Volatile private var didSeedKnownConversations = false
    private var lanSasPollJob: Job? = null
    @Volatile private var lastConnectSuccessMs = 0L
    @Volatile private var lastPushedSavedHostsSignature: String? = null
    private var liveActivityLingerJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var noticeDismissJob: Job? = null
    private var pendingConflictRetryAction: (() -> Unit)? = null
    private var pingJob: Job? = null
    private var reconnectAttempt = 0
    private var reconnectJob: Job? = null
    private var recoveringJob: Job? = null
    private var sasNoticeDismissJob: Job? = null
    private var socketDownSinceMs: Long? = null
    private var timelinePollJob: Job? = null

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("qualatia_companion_prefs", 0)
    val modelPrefs = ModelPreferencesStore(application)
    private val profiles = ProfileStore(application)
    private val credentials = CredentialStore(application)
    private val offline = OfflineStore(application)
    internal val accountRepo = QualaTiaAccountRepository(application)
    private val transport = OkHttpTransport()
    private val api = HostApi(transport)

    /**
     * Any build fingerprint containing "generic", in any case, counts as an emulator.
     */
    private fun isEmulator(): Boolean = Build.FINGERPRINT.contains("generic", ignoreCase = true)

    val pairingClient = PairingClient(transport)
    private val pairing = PairingCoordinator(pairingClient, api)
    private val socket = EventSocket()
    private val sessions = ConcurrentHashMap<String, TimelineSession>()
    private val subscriptions = ConcurrentHashMap<String, String>()
    private val connectMutex = Mutex()
    @Volatile private var rawAccountDesktops: List<AccountDesktop> = emptyList()
    /**
     * Holds lowercased raw host IDs, matching the form they are checked in below.
     */
    private val removedAccountHostIds = ConcurrentHashMap.newKeySet<String>()

    // In-memory connection event log; each entry is also written to logcat under "VxConn".
    private val connLog = ConnectionLog()
    private fun connLog(msg: String, warn: Boolean = false) {
        // Each line is prefixed with the current connection state, and stored entries also carry
        // the epoch millis.
        val line = "${_state.value.connection} $msg"
        connLog.add("${System.currentTimeMillis()} $line")
        if (warn) Log.w("VxConn", line) else Log.i("VxConn", line)
    }

    private val declinedCloudFallbackHostIds = ConcurrentHashMap.newKeySet<String>()
    private val notifiedEventKeys = ConcurrentHashMap.newKeySet<String>()
    private val knownConversationIds = ConcurrentHashMap.newKeySet<String>()
    private val locallyCreatedConversationIds = ConcurrentHashMap.newKeySet<String>()
    private val wasRunningByConversation = ConcurrentHashMap<String, Boolean>()
    private val initializedConversations = ConcurrentHashMap.newKeySet<String>()
    private val liveRunStartMsByConversation = ConcurrentHashMap<String, Long>()
    private val livePeakProgressByConversation = ConcurrentHashMap<String, Float>()

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * Properties declared below this block (isAppInForeground, _handoff, sideChatJobs, _sideChats)
     * are not yet initialized while it runs, so nothing called from here may read them.
     */
    init {
        registerNetworkCallback()
        var stored = profiles.load()
        val migratedProfiles = stored.profiles.map { migrateProfileOrigins(it) }
        // migrateProfileOrigins returns the same instance when nothing changed, so this list
        // equality detects any migration and the store is rewritten only then.
        if (migratedProfiles != stored.profiles) {
            stored = stored.copy(profiles = migratedProfiles)
            profiles.save(stored)
        }
        val autoConnect = prefs.getBoolean("auto_connect", true)
        // A missing set reads as empty, and blank IDs are dropped.
        val manuallyCompletedSessionIDs =
            (prefs.getStringSet("qualatia.manuallyCompletedSessionIDs", emptySet()) ?: emptySet())
                .filter { !it.isBlank() }
                .toSet()
        // With no stored selection the first profile is used. With no profiles both values are
        // null.
        val selectedHostId = stored.selectedHostId ?: stored.profiles.firstOrNull()?.hostId
        val selectedProfile = stored.profiles.firstOrNull { it.hostId == selectedHostId }
        val hasAccountToken = accountRepo.token != null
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
            hasAccountToken = hasAccountToken,
            accountLoginRequested = prefs.getBoolean("account_login_requested", false),
            manuallyCompletedSessionIDs = manuallyCompletedSessionIDs,
            route = Route.Conversations,
        )
        if (hasAccountToken) {
            refreshAccount()
        }
        if (stored.profiles.isNotEmpty() && autoConnect) {
            connectSelected()
        } else {
            discoverHosts()
        }
        // Started whether or not a connection is attempted above.
        startAutoReconnectLoop()
        // Route actions from the system island overlay back into this model.
        SystemIslandOverlayController.onDismissToast = { dismissAttentionToast() }
        SystemIslandOverlayController.onDismissIsland = { dismissLiveActivityOverlay() }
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

    private var isAppInForeground = true

    private val _handoff = MutableStateFlow(HandoffUiState())
    val handoff: StateFlow<HandoffUiState> = _handoff

    // Dedicated client for side chats: short connect timeout, long read timeout.
    private val sideChatApi by lazy {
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
    private val sideChatJobs = ConcurrentHashMap<String, Job>()
    private val _sideChats = MutableStateFlow<Map<String, SideChatUiState>>(emptyMap())
    val sideChats: StateFlow<Map<String, SideChatUiState>> = _sideChats

    // True on the emulator or when the active network is Wi-Fi, Ethernet or,
    // on Android 12+, USB.
    private fun isLanTransportAvailable(): Boolean {
        // The emulator always counts as LAN-capable, whatever its reported network.
        if (isEmulator()) return true
        val cm = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // With no active network or no capabilities, the result is false.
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
        val reachability = profile.reachability
            .map { it.copy(origin = PairingClient.migrateLegacyRelayOrigin(it.origin)) }
            .distinctBy { it.origin }
        val migratedName = when {
            // Only the first "QualaTia (" is replaced, so the rest is kept: "QualaTia (Mac)" becomes
            // "Dimo (Mac)".
            profile.name.startsWith("QualaTia (") -> profile.name.replaceFirst("QualaTia (", "Dimo (")
            profile.name == "QualaTia 电脑" -> "Dimo 电脑"
            // "Local Host" matches in any case. The other names must match exactly.
            profile.name == "QualaTia 桌面端" || profile.name == "QualaTia Desktop" ||
                profile.name.equals("Local Host", ignoreCase = true) -> "Dimo 桌面端"
            else -> profile.name
        }
        val nameChanged = migratedName != profile.name
        val changed =
            lastSuccessOrigin != profile.lastSuccessOrigin || reachability != profile.reachability || nameChanged
        // Returning the same instance when unchanged lets callers compare lists by equality.
        return if (!changed) profile else profile.copy(
            name = migratedName,
            reachability = reachability,
            lastSuccessOrigin = lastSuccessOrigin,
        )
    }

    /**
     * The default argument is read from the state at call time. A missing overview or relay server
     * falls back to the official relay base.
     */
    private fun currentAccountRelayBase(overview: QualaTiaAccountOverview? = _state.value.accountOverview): String {
        return AccountDesktops.relayBase(
            overview?.assignedRelayServer,
            QualaTiaAccountRepository.DEFAULT_OFFICIAL_RELAY_BASE,
        )
    }

    /**
     * Cloud-service entries are excluded. A null hostId becomes "" and is dropped. IDs are
     * lowercased so they compare case-insensitively with account and profile IDs.
     */
    private fun currentOnlineLanHostIds(hosts: List<DiscoveredLanHost> = _state.value.discoveredHosts): Set<String> {
        return hosts
            .asSequence()
            .filterNot { it.isCloudService() }
            .mapNotNull { host ->
                AccountDesktops.rawHostId(host.hostId ?: "").lowercase()
                    .takeIf { it.isNotEmpty() }
            }
            .toSet()
    }

    /**
     * Placeholder IDs are left out, so they never count as paired.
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
        // This filter has a side effect. It permanently clears a removal once the desktop
        // reappears, so later calls show the desktop even after it goes offline again.
        val desktopsWithDismissals = desktops.filter { desktop ->
            val rawHostId = AccountDesktops.rawHostId(desktop.hostId).lowercase()
            // A cloud-online desktop, or one visible on the LAN, is always kept, even if the user
            // removed it.
            if (desktop.cloudOnline || rawHostId in onlineLanHostIds) {
                removedAccountHostIds.remove(rawHostId)
                return@filter true
            }
            rawHostId !in removedAccountHostIds
        }
        return AccountDesktops.deduplicate(
            desktopsWithDismissals,
            onlineLanHostIds,
            currentPairedHostIds(profiles),
        )
    }

}
