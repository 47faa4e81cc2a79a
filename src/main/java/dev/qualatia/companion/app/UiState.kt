package dev.qualatia.companion.app

import dev.qualatia.companion.AccountDesktop
import dev.qualatia.companion.CollaborationMessageItem
import dev.qualatia.companion.CollaborationThreadSummary
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.ConversationSummary
import dev.qualatia.companion.ConversationView
import dev.qualatia.companion.DiscoveredLanHost
import dev.qualatia.companion.ExtensionCatalogItem
import dev.qualatia.companion.PendingItem
import dev.qualatia.companion.SessionCatalog
import dev.qualatia.companion.SubagentRoleItem
import dev.qualatia.companion.WorkspaceFileDiff
import dev.qualatia.companion.app.data.HostProfile
import dev.qualatia.companion.app.data.StreamDisplayPrefs
import dev.qualatia.companion.app.data.QualaTiaAccountOverview
import dev.qualatia.companion.app.data.QualaTiaSyncableHostProfile
import dev.qualatia.companion.app.monitor.CompanionAttentionToast
import dev.qualatia.companion.app.monitor.TaskLiveActivityState
import dev.qualatia.companion.app.ui.theme.AccentChoice
import dev.qualatia.companion.app.ui.theme.AppLanguage
import dev.qualatia.companion.app.ui.theme.Appearance

/**
 * Single snapshot of everything the screen shows. Its defaults describe a fresh launch: offline,
 * no host selected, the Conversations route and a three-day catalog scope. Because it is a data
 * class, equality and copy() cover every constructor property. A state built with the same values
 * therefore compares equal. Each flag, such as a loading or busy marker, stays set until a copy()
 * clears it.
 */
data class UiState(
    val profiles: List<HostProfile> = emptyList(),
    val selectedHostId: String? = null,
    val connection: ConnectionState = ConnectionState.Offline,
    val activeOrigin: String? = null,
    val triedOrigins: List<String> = emptyList(),
    val conversations: List<ConversationSummary> = emptyList(),
    val query: String = "",
    val inbox: List<PendingItem> = emptyList(),
    val timeline: ConversationView? = null,
    val catalog: SessionCatalog? = null,
    val catalogLoading: Boolean = false,
    val conversationsLoading: Boolean = false,
    val selectedProjectId: String? = null,
    /** Catalog filter search. */
    val projectQuery: String = "",
    /** Catalog date scope in days. */
    val sinceDays: Int = 3,
    val error: String? = null,
    val notice: String? = null,
    val activeAttentionToast: CompanionAttentionToast? = null,
    val attentionActionBusy: Boolean = false,
    val attentionActionError: String? = null,
    /** Live activity state of the task currently shown, if any. */
    val liveActivity: TaskLiveActivityState? = null,
    /** Set while a pairing (redeem) runs. */
    val pairing: Boolean = false,
    val monitor: Boolean = true,
    val appearance: Appearance = Appearance.System,
    val accent: AccentChoice = AccentChoice.Blue,
    val language: AppLanguage = AppLanguage.ZhHans,
    val confirmHighRiskApproval: Boolean = true,
    val muteForegroundNotifications: Boolean = true,
    val customRelayOrigin: String = "",
    /** Set while a QR choice sheet is visible. */
    val pendingQrNodeChoiceRaw: String? = null,
    val streamDisplay: StreamDisplayPrefs = StreamDisplayPrefs(),
    val hostVersion: String = "",
    val hostProtocol: String = "",
    val hostId: String = "",
    val hostCapabilities: List<String> = emptyList(),
    val collaborationThreads: List<CollaborationThreadSummary> = emptyList(),
    val collaborationLoading: Boolean = false,
    /** Collaboration thread currently open, if any. */
    val selectedThread: CollaborationThreadSummary? = null,
    val collaborationMessages: List<CollaborationMessageItem> = emptyList(),
    val skillsCatalog: List<ExtensionCatalogItem> = emptyList(),
    val mcpCatalog: List<ExtensionCatalogItem> = emptyList(),
    val pluginsCatalog: List<ExtensionCatalogItem> = emptyList(),
    val subagentRoles: List<SubagentRoleItem> = emptyList(),
    val extensionsLoading: Boolean = false,
    val workspaceDiffs: List<WorkspaceFileDiff> = emptyList(),
    val diffsLoading: Boolean = false,
    /** Hosts discovered on the LAN. */
    val discoveredHosts: List<DiscoveredLanHost> = emptyList(),
    val discoveringHosts: Boolean = false,
    /** Duration of the last successful connect, in ms. */
    val lastConnectDurationMs: Long? = null,
    /** Realtime round-trip time, in ms. */
    val realtimeRttMs: Long? = null,
    /** Active transport label. */
    val transportPath: String = "LAN 直连",
    /** One-line, user-facing reason the most recent connect attempt failed. */
    val connectionFailureReason: String? = null,
    /** Device name for a pending connection-conflict prompt. */
    val pendingConflictDeviceName: String? = null,
    /** Origin offered by a pending cloud fallback confirmation. */
    val pendingCloudFallbackOrigin: String? = null,
    val pendingCloudFallbackHostName: String? = null,
    /** 启动时自动重连上次电脑。 */
    val autoConnect: Boolean = true,
    /** QualaTia 云账号。 */
    val accountSignedIn: Boolean = false,
    val accountOverview: QualaTiaAccountOverview? = null,
    /** QualaTia 账号下已配对桌面。 */
    val accountDesktops: List<AccountDesktop> = emptyList(),
    val accountSavedHosts: List<QualaTiaSyncableHostProfile> = emptyList(),
    val accountLoading: Boolean = false,
    val accountSyncingHosts: Boolean = false,
    val accountSigningIn: Boolean = false,
    val accountSendingCode: Boolean = false,
    val accountCodeSent: Boolean = false,
    /** 此时间戳前禁用重获验证码按钮。 */
    val accountCodeResendAtMs: Long = 0L,
    val accountSigningOut: Boolean = false,
    val accountError: String? = null,
    /** 未登录时是否请求显示登录页（见 [showsLogin]）。 */
    val accountLoginRequested: Boolean = false,
    val desktopConnect: DesktopConnectSheet? = null,
    val connectedSasNotice: ConnectedSasNotice? = null,
    /** True while a launch-time auto-connect runs in the background. */
    val isAutoConnectingInBackground: Boolean = false,
    /** Desktop name while a connect flow is in progress. */
    val autoConnectingHostName: String? = null,
    val lanSasState: LanSasInlineState? = null,
    /** Unread count for the collaboration feed. */
    val collabUnreadCount: Int = 0,
    val manuallyCompletedSessionIds: Set<String> = emptySet(),
    val route: Route = Route.Conversations,
) {
    // Whether the login page should be shown. It is declared in the class body rather than the
    // constructor, so it is left out of equals, copy and toString. It is recomputed from the
    // current fields on every read and never goes stale. A signed-in account always hides login.
    // When signed out, login shows if no host profiles are saved, or if the user asked for it. For
    // example, signed out with two profiles and no request gives false. Signed out with zero
    // profiles gives true whatever accountLoginRequested holds.
    val showsLogin: Boolean get() = !accountSignedIn && (profiles.isEmpty() || accountLoginRequested)
}
