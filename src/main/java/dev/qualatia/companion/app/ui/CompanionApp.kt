/*
 * Builds the app's root Compose UI from one UiState snapshot and sends every user action back to
 * CompanionModel. CompanionApp publishes the language and the high-risk-approval setting as
 * composition locals, then CompanionShell derives flags from state.route. Those flags choose a
 * top-level layer (pairing, login, conversation, new thread or tabs), drive the back handler, and
 * decide which dialogs and overlays appear over the layers. Shell-local values such as scanner
 * visibility, the nested collaboration chat flag and the remembered tab route live in remember
 * blocks, so they survive recomposition while everything else is recomputed from state on each
 * pass.
 */
package dev.qualatia.companion.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.KeyOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.NoticeSeverity
import dev.qualatia.companion.app.CloudNodePreference
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.ConnectedSasNotice
import dev.qualatia.companion.app.DesktopConnectTarget
import dev.qualatia.companion.app.Route
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.LocalAppLanguage
import dev.qualatia.companion.app.ui.theme.LocalConfirmHighRiskApproval
import dev.qualatia.companion.app.ui.theme.PlexMono
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.l
import dev.qualatia.companion.app.update.AppUpdateManager

@Composable
fun CompanionApp(state: UiState, model: CompanionModel) {
    // The locals are provided above SplashGate, so every composable beneath it reads the language
    // and approval setting from this same state.
    CompositionLocalProvider(
        LocalAppLanguage provides state.language,
        LocalConfirmHighRiskApproval provides state.confirmHighRiskApproval,
    ) {
        SplashGate { CompanionShell(state, model) }
    }
}

@Composable
internal fun CompanionShell(state: UiState, model: CompanionModel) {
    val context = LocalContext.current
    // This flag is never stored in the model. It turns true only after the camera permission is
    // confirmed, and each scanner callback below sets it back to false.
    var showScanner by remember { mutableStateOf(false) }
    // Camera permission is required before the QR scanner overlay can be shown.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) showScanner = true else model.go(Route.ManualPair)
        },
    )
    // The permission is checked first, so the system prompt appears only when CAMERA is not yet
    // granted. A denial in that prompt sends the user to manual pairing instead of the scanner.
    val launchScanner = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showScanner = true
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    // CollaborationScreen sets this through onNestedChatChange. It hides the floating dock while a
    // nested chat is open, even when selectedThread is null.
    var inNestedCollabChat by remember { mutableStateOf(false) }

    val isThreadRoute = state.route is Route.Timeline || state.route is Route.NewThread
    val isPairRoute = state.route is Route.ManualPair
    val showsSettingsSub = (state.route as? Route.Settings)?.section != null
    val inCollabThread = state.route is Route.Collaboration && state.selectedThread != null
    // Back is intercepted only on these routes. On any other route, for example the conversations
    // tab, the handler is disabled and the press falls through to the next back callback.
    val backEnabled = isThreadRoute || isPairRoute || showsSettingsSub || inCollabThread ||
        state.route is Route.Folders
    // The enabled condition and shellBack's branches test the same five cases. A route added to
    // one must be added to the other, or a press would be consumed with no navigation.
    BackHandler(
        enabled = backEnabled,
        onBack = ShellBackAction(isPairRoute, model, isThreadRoute, showsSettingsSub, inCollabThread, state),
    )

    val colors = QualatiaTheme.colors
    // Keying remember on context means getInstance runs again only when the context changes.
    val updateManager = remember(context) { AppUpdateManager.getInstance(context) }
    val updateState by updateManager.state.collectAsState()
    // Show a status toast if one is pending, then immediately consume to avoid duplicates on recompose.
    val pendingToast = updateState.statusToast
    // The effect is keyed on the toast text, so it reruns only when that text changes. When the
    // current statusToast is null, it returns without showing anything.
    LaunchedEffect(pendingToast) {
        val toast = updateState.statusToast ?: return@LaunchedEffect
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
        updateManager.consumeStatusToast()
    }
    // This dialog is always composed and handed updateState. The first lambda starts the download
    // and install, and the second dismisses the dialog.
    AppUpdateDialog(
        updateState,
        { updateManager.startDownloadAndInstall() },
        { updateManager.dismissDialog() },
    )

    // This dialog appears while the model holds a pending fallback origin after the LAN link
    // dropped. Tapping outside cancels, just like the cancel button, and only the confirm button
    // switches to the cloud relay.
    if (state.pendingCloudFallbackOrigin != null) {
        // When the model has no host name, a generic desktop label is used in the message instead.
        val hostName = state.pendingCloudFallbackHostName ?: "Orvo 桌面端"
        AlertDialog(
            onDismissRequest = { model.cancelSwitchToCloudFallback() },
            confirmButton = {
                TextButton(onClick = { model.confirmSwitchToCloudFallback() }) {
                    Text("切换", color = colors.accent, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { model.cancelSwitchToCloudFallback() }) {
                    Text("取消", color = colors.textSecondary)
                }
            },
            title = {
                Text(
                    "局域网已断开，是否切换至云服务？",
                    color = colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text(
                    "当前与电脑「" + hostName +
                        "」的局域网直连已断开，但检测到可通过「Orvo 云中继」继续连接。是否切换至云服务？",
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                )
            },
            containerColor = colors.card,
        )
    }

    // The value is copied to a local so the null check smart-casts the name used in the message
    // text.
    val existingDeviceName = state.pendingConflictDeviceName
    if (existingDeviceName != null) {
        // This asks whether to replace the phone already connected to this desktop. Both tapping
        // outside and the cancel button call cancelReplaceMobileDevice.
        AlertDialog(
            onDismissRequest = { model.cancelReplaceMobileDevice() },
            confirmButton = {
                TextButton(onClick = { model.confirmReplaceMobileDevice() }) {
                    Text("替换", color = colors.accent, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { model.cancelReplaceMobileDevice() }) {
                    Text("取消", color = colors.textSecondary)
                }
            },
            text = {
                Text(
                    "这台电脑已连接手机「" + existingDeviceName + "」，要替换吗？",
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                )
            },
            containerColor = colors.card,
        )
    }

    // This dialog shows while a scanned QR waits for a node choice. Confirm picks the custom node,
    // the dismiss button picks the official cloud, and only tapping outside cancels. Unlike the
    // two dialogs above, its text is localized through l.
    if (state.pendingQrNodeChoiceRaw != null) {
        AlertDialog(
            onDismissRequest = { model.cancelPendingNodeChoice() },
            confirmButton = {
                TextButton(onClick = { model.confirmPendingNodeChoice(CloudNodePreference.CustomNode) }) {
                    Text(l("自建节点", "Custom node"), color = colors.accent, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { model.confirmPendingNodeChoice(CloudNodePreference.OfficialCloud) }) {
                    Text(l("官方云", "Official cloud"), color = colors.textSecondary)
                }
            },
            title = {
                Text(
                    l("选择连接节点", "Select Connection Node"),
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text(
                    l(
                        "你已配置自建云节点（" + state.customRelayOrigin + "），请选择本次扫码使用的远程通道：",
                        "You have a custom cloud node configured (" + state.customRelayOrigin +
                            "). Choose which remote node to use:",
                    ),
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                )
            },
            containerColor = colors.card,
        )
    }

    // Keeps the last tab route while a thread or the pairing screen is on top.
    val tabHolder = remember { TabRouteHolder() }
    // Thread and pairing routes are skipped. For example, going from Folders to a Timeline keeps
    // tabRoute at Folders, so the same tab reappears when the conversation closes.
    if (!isThreadRoute && !isPairRoute) {
        tabHolder.route = state.route
    }
    val tabRoute = tabHolder.route

    val noProfiles = state.profiles.isEmpty()
    val authExpired = state.connection == ConnectionState.AuthRequired
    val manualOffline = !noProfiles && !state.autoConnect && state.connection == ConnectionState.Offline
    // With autoConnect on, an Offline connection does not show the gate. With it off, saved
    // profiles plus Offline do show it, as do having no profiles or expired credentials.
    val showConnectGate = noProfiles || authExpired || manualOffline

    // Attention toasts for the conversation that is already open are not shown inline.
    val openConversationId = (state.route as? Route.Timeline)?.conversationId
    // takeIf yields null when the toast belongs to the open timeline. On other routes
    // openConversationId is null, so a toast is kept unless its own id is null too.
    val inlineToast = state.activeAttentionToast?.takeIf { it.conversationId != openConversationId }

    // This slot is passed to the screens that accept notices, so the SAS capsule, the attention
    // overlay and the banners render inside those screens' layouts. The error banner is drawn
    // before the notice banner, and both dismiss through dismissNotice.
    val hostNotices: @Composable () -> Unit = {
        AnimatedVisibility(
            visible = state.connectedSasNotice != null,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            // During the exit animation the notice is already null, so nothing is drawn inside the
            // shrinking area.
            state.connectedSasNotice?.let { notice ->
                ConnectedSasCapsule(notice) { model.dismissConnectedSasNotice() }
            }
        }
        CompanionToastOverlay(
            inlineToast,
            state.attentionActionBusy,
            state.attentionActionError,
            { model.dismissAttentionToast() },
            { convId -> model.openConversation(convId) },
            { convId, permId, optId -> model.respondToastPermission(convId, permId, optId) },
            { convId, question, choice, text -> model.respondToastQuestion(convId, question, choice, text) },
            { toast, text -> model.sendToastQuickReply(toast, text) },
        )
        state.error?.let { error ->
            HostBanner(error, hostBannerSeverity(error)) { model.dismissNotice() }
        }
        state.notice?.let { notice ->
            HostBanner(notice, NoticeSeverity.Info) { model.dismissNotice() }
        }
    }

    // Screens that need a desktop show the connect gate instead while none is usable.
    val requiresServer: @Composable (@Composable () -> Unit) -> Unit = { content ->
        if (showConnectGate) {
            // authExpired decides whether the empty state shows the expired-credentials icon and
            // text or the not-connected one.
            DesktopEmptyState(state, model, authExpired)
        } else {
            content()
        }
    }

    val currentRoute = state.route
    // Branch order matters. The pairing route wins over showsLogin, and login wins over Timeline
    // and NewThread. Every other route, including Settings, Collaboration, Folders and Status,
    // falls into Tabs.
    val layer: ShellLayer = when {
        currentRoute == Route.ManualPair -> ShellLayer.Pairing
        state.showsLogin -> ShellLayer.Login
        currentRoute is Route.Timeline -> ShellLayer.Conversation(currentRoute.conversationId)
        currentRoute == Route.NewThread -> ShellLayer.NewThread
        else -> ShellLayer.Tabs
    }

    // This sheet is composed whenever the model holds one, whatever the layer. Its trailing lambda
    // dismisses the sheet first, then navigates to manual pairing.
    state.desktopConnect?.let { sheet ->
        DesktopConnectDialog(state, sheet, model) {
            model.dismissDesktopConnect()
            model.go(Route.ManualPair)
        }
    }

    // For example, in the Collaboration tab with a thread selected the dock is hidden, while
    // Conversations shows it unless a settings sub page is the current route.
    val shouldShowFloatingDock = !showsSettingsSub &&
        (tabRoute !is Route.Collaboration || (state.selectedThread == null && !inNestedCollabChat))

    GlowBackground {
        // Every change of layer runs layerTransition to choose the animation between the old and
        // new layer.
        AnimatedContent(
            targetState = layer,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = { layerTransition(initialState, targetState) },
            label = "shellLayer",
        ) { target ->
            when (target) {
                ShellLayer.Pairing -> PairingScreen(state, model, onScanQr = launchScanner)
                // Choosing to pair with a code only routes to ManualPair. The layer selection
                // above then puts the pairing layer ahead of login.
                ShellLayer.Login -> LoginScreen(state, model, onPairWithCode = { model.go(Route.ManualPair) })
                is ShellLayer.Conversation -> requiresServer {
                    TimelineScreen(state, model, notices = hostNotices)
                }
                ShellLayer.NewThread -> requiresServer {
                    NewThreadScreen(state, model, notices = hostNotices)
                }
                ShellLayer.Tabs -> Box(Modifier.fillMaxSize()) {
                    // This switcher is keyed on tabRoute rather than state.route, so it keeps the
                    // remembered tab while thread or pairing routes sit on top.
                    AnimatedContent(
                        targetState = tabRoute,
                        modifier = Modifier.fillMaxSize(),
                        transitionSpec = { tabTransition(initialState, targetState) },
                        label = "tabRoute",
                    ) { route ->
                        when (route) {
                            is Route.Settings -> SettingsScreen(state, model, route.section, onScanQr = launchScanner)
                            is Route.Collaboration -> requiresServer {
                                CollaborationScreen(
                                    state,
                                    model,
                                    notices = hostNotices,
                                    onNestedChatChange = { inNestedCollabChat = it },
                                )
                            }
                            is Route.Folders -> requiresServer {
                                FoldersScreen(state, model, notices = hostNotices)
                            }
                            // The Board tab: the usage dashboard.
                            Route.Status -> requiresServer { StatusScreen(state, model) }
                            else -> requiresServer {
                                // Any tab route not matched above, Route.Conversations included,
                                // renders the conversations list.
                                ConversationsScreen(state, model, notices = hostNotices, onScanQr = launchScanner)
                            }
                        }
                    }
                    if (shouldShowFloatingDock) {
                        // The dock is aligned to the bottom over the tab content. New-thread taps
                        // go to openNewChatLanding rather than changing the tab route.
                        FloatingDock(
                            route = tabRoute,
                            colors = colors,
                            badgeCount = state.collabUnreadCount,
                            onNavigate = { model.go(it) },
                            onNewThread = { model.openNewChatLanding() },
                            modifier = Modifier.align(Alignment.BottomCenter),
                        )
                    }
                }
            }
        }
        // The scanner is drawn last inside GlowBackground, so it covers whichever layer is
        // showing. All three callbacks hide it: a scanned string starts pairing, the second routes
        // to manual pairing, and the third only closes.
        if (showScanner) {
            QrScannerOverlay(
                { raw ->
                    showScanner = false
                    // showScanner is already false before pairing starts, so the overlay closes
                    // whatever pairFromRaw does.
                    model.pairFromRaw(raw)
                },
                {
                    showScanner = false
                    model.go(Route.ManualPair)
                },
                { showScanner = false },
            )
        }
    }
}

/**
 * The shell's back action, run through ShellBackAction with the flags CompanionShell
 * computes for the current route.
 */
internal fun shellBack(
    isPairRoute: Boolean,
    model: CompanionModel,
    isThreadRoute: Boolean,
    showsSettingsSub: Boolean,
    inCollabThread: Boolean,
    state: UiState,
) {
        // The first matching flag wins. Pairing, thread and Folders routes all return to
        // Conversations, and when no flag matches nothing happens.
        when {
            isPairRoute -> model.go(Route.Conversations)
            isThreadRoute -> model.go(Route.Conversations)
            // Settings sub page goes back to the settings hub.
            showsSettingsSub -> model.go(Route.Settings())
            // Here the route stays Collaboration, and closing the thread is left to the model.
            inCollabThread -> model.closeCollaborationThread()
            state.route is Route.Folders -> model.go(Route.Conversations)
        }
}

/**
 * Draws a pill showing the connected host name and the connection code, and any tap on it calls
 * onClick. Because shadow precedes clip, the shadow follows the circle. The outer padding sits
 * before clickable, so it is not part of the touch area, while the inner padding is.
 */
@Composable
internal fun ConnectedSasCapsule(notice: ConnectedSasNotice, onClick: () -> Unit) {
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .shadow(10.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.14f))
            .clip(CircleShape)
            .background(colors.card)
            .border(0.75.dp, colors.pass.copy(alpha = 0.42f), CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Rounded.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.pass,
        )
        // The host name is kept to one line and ellipsized, so a long name cannot push the code
        // out of the pill.
        Text(
            "已连接 " + notice.hostName,
            color = colors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // tnum asks for tabular figures, so every digit of the code takes the same width.
        Text(
            "连接码 " + notice.sasCode,
            style = TextStyle(
                color = colors.accent,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = PlexMono,
                fontFeatureSettings = "tnum",
            ),
        )
    }
}

/**
 * Moves into and out of Pairing always use present and dismiss, whatever the elevations. Otherwise
 * a higher target pushes, a lower one pops and an equal one crossfades, and the destination's
 * elevation is always the one passed.
 */
private fun layerTransition(from: ShellLayer, to: ShellLayer): ContentTransform = when {
    to is ShellLayer.Pairing -> NavMotion.present(to.elevation)
    from is ShellLayer.Pairing -> NavMotion.dismiss(to.elevation)
    to.elevation > from.elevation -> NavMotion.push(to.elevation)
    to.elevation < from.elevation -> NavMotion.pop(to.elevation)
    else -> NavMotion.crossfade(to.elevation)
}

// A settings sub page sits one level above the settings hub.
private val Route.settingsDepth: Float
    get() = if (this is Route.Settings && section != null) 1f else 0f

/**
 * Only moves between two settings routes can push or pop. For example, Settings() to a section
 * goes from depth 0 to 1 and pushes, the reverse pops, and any other tab switch crossfades at the
 * target depth, which is 0 for non-settings routes.
 */
private fun tabTransition(from: Route, to: Route): ContentTransform {
    val bothSettings = from is Route.Settings && to is Route.Settings
    return when {
        bothSettings && to.settingsDepth > from.settingsDepth -> NavMotion.push(to.settingsDepth)
        bothSettings && to.settingsDepth < from.settingsDepth -> NavMotion.pop(to.settingsDepth)
        else -> NavMotion.crossfade(to.settingsDepth)
    }
}

@Composable
private fun DesktopEmptyState(state: UiState, model: CompanionModel, authExpired: Boolean) {
    // The bottom padding keeps the centered content clear of the floating dock.
    Box(
        modifier = Modifier.fillMaxSize().padding(bottom = BOTTOM_DOCK_CLEARANCE),
        contentAlignment = Alignment.Center,
    ) {
        // A loading message replaces the button while a background auto-connect runs, or while a
        // signed-in account is loading or syncing hosts. The message names the host when its name
        // is known.
        if (state.isAutoConnectingInBackground ||
            (state.accountSignedIn && (state.accountLoading || state.accountSyncingHosts))
        ) {
            LoadingState(state.autoConnectingHostName?.let { "正在连接 $it…" } ?: "正在同步你的电脑…")
        } else {
            // When signed in, exactly one account desktop connects directly, and zero or several
            // open the picker. When signed out, the order is a visible LAN host, then saved
            // profiles with valid credentials, then manual pairing.
            EmptyState(
                if (authExpired) Icons.Rounded.KeyOff else Icons.Rounded.Computer,
                if (authExpired) "连接凭据已失效" else "未连接电脑",
                cta = "连接电脑",
                onCta = {
                    if (state.accountSignedIn && state.accountDesktops.size == 1) {
                        // The size was checked to be 1 just above, so single() gets that one
                        // desktop.
                        model.connectDesktopTarget(DesktopConnectTarget.Account(state.accountDesktops.single()))
                    } else if (!state.accountSignedIn) {
                        // A LAN desktop is visible: let the user pick it.
                        if (state.discoveredHosts.any { !it.isCloudService }) {
                            model.openDesktopConnect()
                        } else if (state.profiles.isNotEmpty() && !authExpired) {
                            // Expired credentials skip reconnecting with the saved profile and go
                            // to manual pairing instead.
                            model.connectSelected()
                        } else {
                            model.go(Route.ManualPair)
                        }
                    } else {
                        model.openDesktopConnect()
                    }
                },
            )
        }
    }
}
