/*
 * Builds the settings tab: a hub of cards when section is null, otherwise one section's page under
 * a back-arrow header. Each page is a LazyListScope extension that adds keyed items to one shared
 * LazyColumn. The pages read only UiState and send every change to CompanionModel, so a control
 * shows its new value once the model updates the state. A LaunchedEffect keyed on the section
 * fetches account data or the extensions catalogue when those pages open. The default callbacks
 * navigate by handing routes to model.go, and both pairing callbacks open the manual pairing
 * route.
 */
package dev.qualatia.companion.app.ui

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.NoticeSeverity
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.Route
import dev.qualatia.companion.app.SettingsSection
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.data.CollapseDisplay
import dev.qualatia.companion.app.data.HostProfile
import dev.qualatia.companion.app.data.MessageStreamDisplay
import dev.qualatia.companion.app.data.ThinkingDisplay
import dev.qualatia.companion.app.ui.theme.AccentChoice
import dev.qualatia.companion.app.ui.theme.CompanionColors
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.l

/**
 * The settings tab: the hub when section is null, else that section's page under a back header.
 * The account and extensions pages fetch their data when they open.
 */
@Composable
fun SettingsScreen(
    state: UiState,
    model: CompanionModel,
    section: SettingsSection?,
    onOpen: (SettingsSection) -> Unit = { model.go(Route.Settings(it)) },
    onBack: () -> Unit = { model.go(Route.Settings()) },
    onScanQr: () -> Unit = { model.go(Route.ManualPair) },
    onPairWithCode: () -> Unit = { model.go(Route.ManualPair) },
) {
    val colors = QualatiaTheme.colors
    // Keyed on section, the fetch runs each time the section changes, including reopening the same
    // page from the hub, but not on other state changes. A change of section cancels the previous
    // effect's coroutine.
    LaunchedEffect(section) {
        when (section) {
            SettingsSection.Account -> refreshAccountIfSignedIn(state, model)
            SettingsSection.Extensions -> model.loadExtensionsCatalog()
            else -> Unit
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // The hub gets the plain tab header, and a section page gets the back header with its
        // title.
        if (section == null) ScreenHeader(l("设置", "Settings")) else SettingsPageHeader(sectionTitle(section), onBack)
        // The shell's notice slot is not passed here, so a settings action's notice (such as a
        // cleared offline cache) shows on this screen.
        state.notice?.let { HostBanner(it, NoticeSeverity.Info) { model.dismissNotice() } }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = BOTTOM_DOCK_CLEARANCE + 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The when covers null and every section. Profile, Font and About each add one keyed
            // item whose content lives in its own composable; the other pages add several items
            // each.
            when (section) {
                null -> settingsHub(state, model, colors, onOpen)
                SettingsSection.Profile -> item(key = "profile") { ProfileSettingsItem() }
                SettingsSection.Account -> accountPage(state, model, colors, onOpen)
                SettingsSection.Connection -> connectionPage(state, model, colors, onScanQr, onPairWithCode)
                SettingsSection.Extensions -> extensionsPage(state, model, colors)
                SettingsSection.Font -> item(key = "font") { FontSettingsItem() }
                SettingsSection.Notification -> notificationPage(state, model, colors)
                SettingsSection.About -> item(key = "about") { AboutSettingsItem() }
            }
        }
    }
}

/**
 * Titles pair Chinese and English through l. The when has no else branch, so a new SettingsSection
 * needs a title here before the code compiles.
 */
@Composable
private fun sectionTitle(section: SettingsSection): String = when (section) {
    SettingsSection.Profile -> l("个人名片", "Profile Card")
    SettingsSection.Account -> l("Dimo 账号", "Dimo Account")
    SettingsSection.Connection -> l("电脑与连接", "Computers & Connection")
    SettingsSection.Extensions -> l("技能与扩展", "Skills & Extensions")
    SettingsSection.Font -> l("字体", "Font")
    SettingsSection.Notification -> l("通知", "Notifications")
    SettingsSection.About -> l("关于 Dimo", "About Dimo")
}

/** A section page's top bar: a back arrow and the centred title. */
@Composable
private fun SettingsPageHeader(title: String, onBack: () -> Unit) {
    val colors = QualatiaTheme.colors
    Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        // With 10dp of padding around the 22dp icon, the clipped circular tap target is 42dp wide.
        // The title is centred on the whole box, not on the space beside the arrow.
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = l("返回", "Back"),
            modifier = Modifier.align(Alignment.CenterStart).clip(CircleShape).clickable(onClick = onBack).padding(10.dp).size(22.dp),
            tint = colors.textPrimary,
        )
        Text(title, modifier = Modifier.align(Alignment.Center), color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/** A settings row with the coloured badge, title and subtitle, ending in a switch. */
@Composable
internal fun SettingsToggleRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The switch holds no state: it shows checked and reports the new value, so it flips only when
    // the caller's state does.
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ColoredIconBadge(icon, iconTint)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = colors.textPrimary, fontSize = 15.5.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = colors.textSecondary, fontSize = 12.sp)
        }
        // The checked track takes the accent colour, and the other switch colours stay at the
        // Material defaults.
        Switch(checked = checked, onCheckedChange = onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = colors.accent))
    }
}

/**
 * Divides the rows inside a settings card, inset 56dp from the start edge.
 */
@Composable
private fun CardDivider(colors: CompanionColors) {
    HorizontalDivider(modifier = Modifier.padding(start = 56.dp), color = colors.hairline)
}

/**
 * The hub's cards, in order: account, profile card, computers, general with the accent row,
 * monitor and system.
 */
private fun LazyListScope.settingsHub(state: UiState, model: CompanionModel, colors: CompanionColors, onOpen: (SettingsSection) -> Unit) {
    // This is the profile of the selected computer, or null when no profile matches
    // selectedHostId.
    val selected = state.profiles.firstOrNull { it.hostId == state.selectedHostId }
    item(key = "account") {
        // Signed out, the account card asks for the login page instead of the account section.
        with(AccountCardItem(state, { if (state.accountSignedIn) onOpen(it) else model.requestAccountLogin() }, colors)) { this@item.invoke() }
    }
    item(key = "profile_card") {
        IosSettingsCard {
            IosSettingsRow(
                icon = Icons.Rounded.Badge,
                iconTint = Color(0xFF5856D6),
                title = l("个人名片", "Profile Card"),
                subtitle = l("昵称、简介与名片样式", "Name, bio & card style"),
                onClick = { onOpen(SettingsSection.Profile) },
            )
        }
    }
    // The computers card gets the selected profile and whether the connection is Online.
    item(key = "computers") { PairedComputersItem(state, selected, onOpen, colors, state.connection == ConnectionState.Online) }
    item(key = "general") {
        IosSettingsCard {
            // SettingsIndexContent is built and then invoked at once by the trailing ().
            SettingsIndexContent(colors, onOpen, state, model)()
            CardDivider(colors)
            // The accent picker shares the general card, below the index rows and a divider.
            AccentRow(state, model, colors)
        }
    }
    item(key = "monitor") { MonitorItem(colors, onOpen, state, model) }
    item(key = "system") { with(SettingsIndexItem(colors, onOpen, state)) { Content() } }
}

/** Swatches of the accent colours; the chosen one is ringed. */
@Composable
private fun AccentRow(state: UiState, model: CompanionModel, colors: CompanionColors) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The badge takes the current accent's colour for the light or dark theme.
        ColoredIconBadge(Icons.Rounded.Palette, state.accent.color(colors.isDark))
        Text(l("强调色", "Accent"), color = colors.textPrimary, fontSize = 15.5.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        // Each swatch is a 20dp circle. Only the swatch equal to state.accent gets a 2dp ring, and
        // a tap calls setAccent, so the ring follows once the state updates.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Ink is what a fresh store holds, and the model reads a stored Ink back as Blue, so
            // it is not offered.
            AccentChoice.entries.filter { it != AccentChoice.Ink }.forEach { choice ->
                Box(
                    Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(choice.color(colors.isDark))
                        .then(if (choice == state.accent) Modifier.border(2.dp, colors.textPrimary, CircleShape) else Modifier)
                        .clickable { model.setAccent(choice) }
                        .semantics { contentDescription = choice.label },
                )
            }
        }
    }
}

private fun LazyListScope.accountPage(state: UiState, model: CompanionModel, colors: CompanionColors, onOpen: (SettingsSection) -> Unit) {
    val overview = state.accountOverview
    // When signed out, the page is just the sign-in button, and the return keeps every other item
    // off the list.
    if (!state.accountSignedIn) {
        item(key = "sign_in") {
            AccountPrimaryButton(
                title = l("登录 Dimo 账号", "Sign in to Dimo"),
                subtitle = l("跨端同步电脑与模型额度", "Sync desktops & model credits"),
                modifier = Modifier.fillMaxWidth(),
                onClick = { model.requestAccountLogin() },
            )
        }
        return
    }
    item(key = "user") {
        IosSettingsCard {
            Row(
                modifier = Modifier.fillMaxWidth().padding(AccountTokens.cardPadding),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar badge uses a fixed blue, not the user's chosen accent.
                BotAvatarBadge(accent = Color(0xFF007AFF), size = 46.dp)
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Without an overview or a display name, the heading falls back to the generic
                    // account label. The email line shows only when the email is non-blank.
                    Text(overview?.user?.resolvedDisplayName ?: l("Dimo 账号", "Dimo Account"), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    overview?.user?.email?.takeIf { it.isNotBlank() }?.let { Text(it, color = colors.textSecondary, fontSize = AccountTokens.caption) }
                }
                // Refresh ignores taps while accountLoading is true.
                Row(Modifier.clip(CircleShape).clickable(enabled = !state.accountLoading) { model.refreshAccount() }.padding(8.dp)) {
                    AccountRefreshLabel(colors)
                }
            }
            // The error line shows only for a non-blank message, inside the same card, under the
            // user row.
            state.accountError?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = colors.danger, fontSize = AccountTokens.caption, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp))
            }
        }
    }
    // The plan and usage cards need a loaded overview. The plan card's third argument is true when
    // balanceMicro is zero or below.
    if (overview != null) {
        item(key = "plan_label") { PlanCreditsLabelItem() }
        item(key = "plan") { IosSettingsCard { AccountSettingsContent(overview, colors, overview.balanceMicro <= 0L, model) } }
        item(key = "usage") {
            val rows = overview.usage30d.byModel
            IosSettingsCard {
                // The totals sum the usage30d per-model rows: rows with 3 and 5 requests pass 8,
                // and an empty list passes zeros.
                AccountSettingsContent(rows, colors, overview, rows.sumOf { it.costMicro }, rows.sumOf { it.requests }, rows.sumOf { it.tokens })()
            }
        }
    }
    item(key = "linked") {
        val online = state.connection == ConnectionState.Online
        // lastSync is the latest lastSyncAt among all paired profiles, or null when none has
        // synced, which selects the not-synced text.
        val lastSync = state.profiles.mapNotNull { it.lastSyncAt }.maxOrNull()
        IosSettingsCard {
            AccountSettingsContent(
                state,
                model,
                online,
                colors,
                state.accountDesktops.size,
                if (online) state.transportPath else connectionLabel(state.connection),
                lastSync?.let { l("上次同步 ", "Last sync ") + DateUtils.getRelativeTimeSpanString(it) } ?: l("尚未同步", "Not synced yet"),
                onOpen,
            )
        }
    }
    item(key = "sign_out") {
        // While accountSigningOut is true, the button gets enabled false and the in-progress
        // title.
        AccountSecondaryButton(
            title = if (state.accountSigningOut) l("正在退出…", "Signing out…") else l("退出登录", "Sign out"),
            subtitle = l("退出后不再同步账号下的电脑", "Stops syncing this account's computers"),
            enabled = !state.accountSigningOut,
            modifier = Modifier.fillMaxWidth(),
            onClick = { model.signOutAccount() },
        )
    }
}

/**
 * Builds the connection page in this order: paired computers, forget, pairing, connection options,
 * stream display and the offline-cache action.
 */
private fun LazyListScope.connectionPage(
    state: UiState,
    model: CompanionModel,
    colors: CompanionColors,
    onScanQr: () -> Unit,
    onPairWithCode: () -> Unit,
) {
    item(key = "hosts_label") { GroupLabel(l("已配对的电脑", "Paired Computers")) }
    item(key = "hosts") {
        IosSettingsCard {
            // An empty list shows a note, and the loop below then adds no rows.
            if (state.profiles.isEmpty()) {
                Text(l("尚未配对电脑", "No paired computers"), color = colors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
            }
            // A tap switches to that computer; the model then connects and opens its projects.
            state.profiles.forEachIndexed { index, profile ->
                if (index > 0) CardDivider(colors)
                // A profile counts as selected when its hostId equals selectedHostId.
                PairedHostRow(profile, profile.hostId == state.selectedHostId, state, colors) { model.selectHost(profile.hostId) }
            }
        }
    }
    // The forget card appears only when a selected profile exists, and it acts on that profile
    // through forgetSelected.
    val selected = state.profiles.firstOrNull { it.hostId == state.selectedHostId }
    if (selected != null) {
        item(key = "forget") {
            IosSettingsCard {
                Text(
                    l("忘记「", "Forget \"") + selected.name + l("」", "\""),
                    modifier = Modifier.fillMaxWidth().clickable { model.forgetSelected() }.padding(horizontal = 16.dp, vertical = 14.dp),
                    color = colors.danger,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
    // Both pairing rows only call the passed callbacks, and by default both open the manual
    // pairing route.
    item(key = "pair") {
        IosSettingsCard {
            IosSettingsRow(icon = Icons.Rounded.QrCodeScanner, iconTint = Color(0xFF007AFF), title = l("扫码配对", "Scan to Pair"), onClick = onScanQr)
            CardDivider(colors)
            IosSettingsRow(icon = Icons.Rounded.Dialpad, iconTint = Color(0xFF5856D6), title = l("输入连接码", "Enter Pairing Code"), onClick = onPairWithCode)
        }
    }
    item(key = "options_label") { GroupLabel(l("连接", "Connection")) }
    item(key = "options") {
        // The typed node is kept here until saved, as the model normalises what it is given.
        var relay by rememberSaveable(state.customRelayOrigin) { mutableStateOf(state.customRelayOrigin) }
        IosSettingsCard {
            SettingsToggleRow(
                icon = Icons.Rounded.Autorenew,
                iconTint = Color(0xFF34C759),
                title = l("自动连接", "Auto-connect"),
                subtitle = l("启动时自动重连上次电脑", "Reconnect to the last computer on launch"),
                checked = state.autoConnect,
                onCheckedChange = { model.setAutoConnect(it) },
            )
            CardDivider(colors)
            // Edits change only the local draft; nothing reaches the model until Save is tapped.
            SettingTextField(label = l("自建节点", "Custom node"), value = relay, onValueChange = { relay = it })
            // Save appears only when the trimmed draft differs from the stored origin. For
            // example, a stored "" with a draft of "  " hides it. The draft is saved untrimmed.
            if (relay.trim() != state.customRelayOrigin) {
                Text(
                    l("保存", "Save"),
                    modifier = Modifier.align(Alignment.End).clickable { model.setCustomRelayOrigin(relay) }.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = colors.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
    item(key = "stream_label") { GroupLabel(l("消息流显示", "Stream Display")) }
    item(key = "stream") {
        // Each picker copies this snapshot with one field changed, so prefs must be the current
        // state.streamDisplay for the other choices to be kept.
        val prefs = state.streamDisplay
        IosSettingsCard {
            // Each option pairs a label with the enum's id, and from maps the tapped id back to
            // the enum.
            SettingChoice(
                l("思考过程", "Thinking"),
                listOf(l("全部", "All") to ThinkingDisplay.All.id, l("折叠", "Folded") to ThinkingDisplay.Collapsed.id, l("隐藏", "Hidden") to ThinkingDisplay.Hidden.id),
                prefs.thinking.id,
            ) { model.setStreamDisplay(prefs.copy(thinking = ThinkingDisplay.from(it))) }
            SettingChoice(
                l("工具调用", "Tools"),
                listOf(l("展开", "Expanded") to CollapseDisplay.Expanded.id, l("折叠", "Folded") to CollapseDisplay.Collapsed.id),
                prefs.tools.id,
            ) { model.setStreamDisplay(prefs.copy(tools = CollapseDisplay.from(it))) }
            // SettingChoice takes strings, so the flag is passed as "true" or "false" and read
            // back with it == "true".
            SettingChoice(
                l("失败的工具", "Failed tools"),
                listOf(l("显示", "Show") to "true", l("隐藏", "Hide") to "false"),
                prefs.showFailedTools.toString(),
            ) { model.setStreamDisplay(prefs.copy(showFailedTools = it == "true")) }
            // The detail picker shows only while failed tools are shown.
            if (prefs.showFailedTools) {
                SettingChoice(
                    l("失败工具详情", "Failed tool detail"),
                    listOf(l("展开", "Expanded") to CollapseDisplay.Expanded.id, l("折叠", "Folded") to CollapseDisplay.Collapsed.id),
                    prefs.failedTools.id,
                ) { model.setStreamDisplay(prefs.copy(failedTools = CollapseDisplay.from(it))) }
            }
            SettingChoice(
                l("消息", "Messages"),
                listOf(l("全部", "All") to MessageStreamDisplay.All.id, l("折叠", "Folded") to MessageStreamDisplay.Collapsed.id),
                prefs.messages.id,
            ) { model.setStreamDisplay(prefs.copy(messages = MessageStreamDisplay.from(it))) }
        }
    }
    item(key = "offline_cache") {
        IosSettingsCard {
            // The tap calls clearOfflineCache directly, with no confirmation step first.
            IosSettingsRow(
                icon = Icons.Rounded.DeleteSweep,
                iconTint = Color(0xFFFF9500),
                title = l("清除离线缓存", "Clear Offline Cache"),
                subtitle = l("删除本机保存的会话副本", "Remove conversation copies kept on this phone"),
                onClick = { model.clearOfflineCache() },
            )
        }
    }
}

/** One paired computer: its name and address; the selected one shows its connection and a check. */
@Composable
private fun PairedHostRow(profile: HostProfile, selected: Boolean, state: UiState, colors: CompanionColors, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The computer badge is blue when selected and tertiary grey otherwise.
        ColoredIconBadge(Icons.Rounded.Computer, if (selected) Color(0xFF007AFF) else colors.textTertiary)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A blank name falls back to the host id.
            Text(profile.name.ifBlank { profile.hostId }, color = colors.textPrimary, fontSize = 15.5.sp, fontWeight = FontWeight.Medium)
            // The address is the last origin that worked, else the first reachability entry's
            // origin, else empty.
            Text((profile.lastSuccessOrigin ?: profile.reachability.firstOrNull()?.origin).orEmpty(), color = colors.textSecondary, fontSize = 12.sp)
        }
        if (selected) {
            // The label reflects the app's current connection and appears only beside the selected
            // computer.
            Text(connectionLabel(state.connection), color = colors.textSecondary, fontSize = 13.sp)
            // The check mark uses the accent colour and has no content description.
            Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.accent)
        }
    }
}

/**
 * The status line and each catalogue group come from UiState. The catalogue is fetched by the
 * section's LaunchedEffect and by the reload button here.
 */
private fun LazyListScope.extensionsPage(state: UiState, model: CompanionModel, colors: CompanionColors) {
    item(key = "status") {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Loading is checked before the connection, so the loading text shows even when the
            // connection is not Online.
            Text(
                when {
                    state.extensionsLoading -> l("正在读取电脑上的扩展…", "Loading the computer's extensions…")
                    state.connection != ConnectionState.Online -> l("连接电脑后可查看技能与扩展", "Connect a computer to see its skills and extensions")
                    else -> l("来自当前连接的电脑", "From the connected computer")
                },
                color = colors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f).padding(start = 4.dp),
            )
            // Reload ignores taps while extensionsLoading is true.
            Row(Modifier.clip(CircleShape).clickable(enabled = !state.extensionsLoading) { model.loadExtensionsCatalog() }.padding(8.dp)) {
                AccountRefreshLabel(colors)
            }
        }
    }
    // Each group: its Chinese and English heading, then (name, summary, badge) rows.
    listOf(
        Triple("技能", "Skills", state.skillsCatalog.map { Triple(it.name, it.summary, it.status) }),
        Triple("MCP 服务", "MCP Servers", state.mcpCatalog.map { Triple(it.name, it.summary, it.status) }),
        Triple("插件", "Plugins", state.pluginsCatalog.map { Triple(it.name, it.summary, it.status) }),
        Triple("角色", "Roles", state.subagentRoles.map { Triple(it.name, it.summary, it.teamName) }),
    ).forEach { (zh, en, rows) ->
        item(key = "label_$en") { GroupLabel(l(zh, en) + " · " + rows.size) }
        // Item keys use the English heading, so each group's label and list keys stay unique and
        // the same in either language. The label item shows the group's row count.
        item(key = "list_$en") {
            IosSettingsCard {
                if (rows.isEmpty()) {
                    // An empty group shows a None note in tertiary text.
                    Text(l("暂无", "None"), color = colors.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                }
                // Each row destructures its triple; for roles the badge is the team name.
                rows.forEachIndexed { index, (name, summary, badge) ->
                    if (index > 0) HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = colors.hairline)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(name, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                            // Summaries are capped at two lines with no ellipsis, and blank
                            // summaries or badges are left out.
                            if (summary.isNotBlank()) Text(summary, color = colors.textSecondary, fontSize = 12.sp, maxLines = 2)
                        }
                        if (badge.isNotBlank()) Text(badge, color = colors.textTertiary, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * The three toggles read UiState and write through the model's setters. No local state is kept, so
 * each switch follows the stored value.
 */
private fun LazyListScope.notificationPage(state: UiState, model: CompanionModel, colors: CompanionColors) {
    item(key = "alerts") {
        IosSettingsCard {
            SettingsToggleRow(
                icon = Icons.Rounded.MonitorHeart,
                iconTint = Color(0xFF34C759),
                title = l("持续监控", "Persistent monitor"),
                subtitle = l("后台守护，任务完成与审批及时提醒", "Stay on in the background for task and approval alerts"),
                checked = state.monitor,
                onCheckedChange = { model.setMonitor(it) },
            )
            CardDivider(colors)
            SettingsToggleRow(
                icon = Icons.Rounded.NotificationsOff,
                iconTint = Color(0xFFFF3B30),
                title = l("前台时静音提醒", "Mute alerts in foreground"),
                subtitle = l("应用打开时不弹出系统通知", "No system alerts while the app is open"),
                checked = state.muteForegroundNotifications,
                onCheckedChange = { model.setMuteForegroundNotifications(it) },
            )
        }
    }
    item(key = "safety") {
        IosSettingsCard {
            // The high-risk confirmation sits in its own card, apart from the alert toggles.
            SettingsToggleRow(
                icon = Icons.Rounded.Warning,
                iconTint = Color(0xFFFF9500),
                title = l("高风险审批二次确认", "Confirm high-risk approvals"),
                subtitle = l("批准高风险操作前再确认一次", "Ask again before approving a risky action"),
                checked = state.confirmHighRiskApproval,
                onCheckedChange = { model.setConfirmHighRiskApproval(it) },
            )
        }
    }
}
