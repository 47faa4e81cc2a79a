/*
 * Shows a modal bottom sheet for picking a desktop computer and connecting to it. Content depends
 * on the sheet's DesktopConnectStage. DesktopConnectDialog checks that stage and hands each phase
 * to a private composable: a list of account desktops plus unmatched LAN hosts while choosing, a
 * target preview while connecting, a verification code while awaiting approval, and a message with
 * retry on failure. Every user action is forwarded to CompanionModel, so the UI keeps no
 * connection state of its own beyond remembered lambdas. The text entry for scanning or typing a
 * pairing code appears only in the Choosing and Failed stages.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.AccountDesktop
import dev.qualatia.companion.DiscoveredLanHost
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.DesktopConnectSheet
import dev.qualatia.companion.app.DesktopConnectStage
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono

/**
 * Builds the whole sheet from two inputs: `state` supplies the account desktops, the discovered
 * hosts and the sign-in status, and `sheet` supplies the stage and selected host id.
 * `onPairWithCode` is the one action not routed through `model`; the caller decides what opening
 * the code entry does.
 */
@Composable
fun DesktopConnectDialog(
    state: UiState,
    sheet: DesktopConnectSheet,
    model: CompanionModel,
    onPairWithCode: () -> Unit,
) {
    val palette = QualatiaTheme.colors
    val accountDesktops = state.accountDesktops
    // Picks the desktop whose hostId exactly equals `sheet.selectedHostId`, otherwise the first
    // one. For example, with desktops [a, b], a selected id of "b" gives b and an unknown id gives
    // a. It is null only when the list is empty, so the single-tap area below always has a target
    // whenever the list is shown.
    val selected = accountDesktops.firstOrNull { it.hostId == sheet.selectedHostId } ?: accountDesktops.firstOrNull()
    // 账号电脑没匹上的 LAN 发现条目（同 Wi-Fi、非云中继、hostId 不在账号列表里）：
    // 让用户直接点一下走对比连接码接入。
    val knownHostIds = remember(accountDesktops) { accountDesktops.map { it.hostId.lowercase() }.toSet() }
    // Keeps a discovered host when it is not a cloud service and either has no hostId or has one
    // absent from the account list. The comparison is case-insensitive, so a host "ABC" hides
    // behind account desktop "abc". The list is recomputed whenever the discovered hosts or the
    // known-id set change.
    val unmatchedLanHosts = remember(state.discoveredHosts, knownHostIds) {
        state.discoveredHosts.filter { host ->
            val hostId = host.hostId
            !host.isCloudService && (hostId == null || !knownHostIds.contains(hostId.lowercase()))
        }
    }
    // Remembered per model so the sheet receives the same lambda on every recomposition instead of
    // a new one each time.
    val dismiss = remember(model) { { model.dismissDesktopConnect() } }
    ModalBottomSheet(onDismissRequest = dismiss, containerColor = palette.bgElevated) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // 匿名态：sheet 标题换成「当前 Wi-Fi 发现电脑」—— 区分于已登录的「连接你的电脑」。
            // 显示无电脑引导（NoDesktopGuide）时不显示标题。
            val showNoDesktopHero = sheet.stage == DesktopConnectStage.Choosing &&
                accountDesktops.isEmpty() &&
                unmatchedLanHosts.isEmpty() &&
                state.accountSignedIn
            // The title is hidden only for the signed-in empty case. Signed-out users with nothing
            // found still see the Wi-Fi title above the "nothing found" text.
            if (!showNoDesktopHero) {
                Text(
                    text = if (state.accountSignedIn) "连接你的电脑" else "当前 Wi-Fi 发现电脑",
                    color = palette.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Syncing and Choosing are compared as plain values, while the other three stages are
            // matched by type because they carry data: the target, host name and code, or failure
            // message.
            when (val stage = sheet.stage) {
                DesktopConnectStage.Syncing -> LoadingState("正在同步你的电脑…")
                DesktopConnectStage.Choosing -> if (showNoDesktopHero) {
                    // Opens the account site's download path through the model; the sheet itself
                    // does not navigate.
                    val onDownload = remember(model) { { model.openAccountSitePath("/download") } }
                    NoDesktopGuide(onDownload = onDownload)
                } else if (accountDesktops.isEmpty() && unmatchedLanHosts.isEmpty()) {
                    // 未登录且同一 Wi-Fi 上没发现任何电脑：给个明确提示，避免一片空白。
                    Text(
                        text = "同一 Wi-Fi 下暂未发现运行中的 Dimo 电脑",
                        color = palette.textSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                } else {
                    // The selection list and the connect button appear only when the account has
                    // desktops. Signed-out users with discovered hosts see just the LAN rows.
                    if (accountDesktops.isNotEmpty()) {
                        DesktopList(
                            list = accountDesktops,
                            selected = selected,
                            model = model,
                            onSelect = model::selectAccountDesktop,
                        )
                        // `selected` is non-null whenever this branch runs because the list is
                        // non-empty, so the connect area is always shown beneath the list.
                        selected?.let { SingleTapConnectArea(state = state, desktop = it, model = model) }
                    }
                    // LAN 发现到、但账号电脑列表里没匹上的节点：列出来直接可点连接，
                    // 走对比连接码接入流程。
                    if (unmatchedLanHosts.isNotEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The sub-heading appears only when account desktops are listed above,
                            // to separate the two groups. On its own, the LAN list needs no label.
                            if (accountDesktops.isNotEmpty()) {
                                Text(
                                    text = "当前 Wi-Fi 其他电脑",
                                    color = palette.textSecondary,
                                    fontSize = 12.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.padding(start = 2.dp, top = 4.dp),
                                )
                            }
                            // Each row gets its own remembered connect lambda keyed on the host,
                            // so a changed host object produces a fresh callback bound to the new
                            // value.
                            unmatchedLanHosts.forEach { host ->
                                val onConnect = remember(model, host) {
                                    { model.connectLanHostInSheet(host) }
                                }
                                LanDiscoveredHostRow(host = host, onConnect = onConnect)
                            }
                        }
                    }
                }
                is DesktopConnectStage.Connecting -> {
                    // Shows which desktop is being contacted, taken from the stage's target, above
                    // a generic spinner.
                    ConnectingTargetPreview(stage.target.displayName)
                    LoadingState("正在连接…")
                }
                is DesktopConnectStage.AwaitingApproval -> ApprovalPromptCard(
                    hostName = stage.hostName,
                    sasCode = stage.sasCode,
                )
                is DesktopConnectStage.Failed -> FailureState(
                    message = stage.message,
                    onRetry = model::retryDesktopConnect,
                )
            }
            // 扫码 / 输入连接码弱化为低调的次级文字入口。
            if (sheet.stage == DesktopConnectStage.Choosing || sheet.stage is DesktopConnectStage.Failed) {
                // Tapping this text calls the caller's `onPairWithCode`. The clip comes before
                // `clickable` so the press ripple stays inside the rounded shape.
                Text(
                    text = "扫码或输入 8 位连接码",
                    color = palette.textTertiary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onPairWithCode)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
    }
}

/**
 * Lays out the account desktops and decides, per row, its channel flag, highlight, selectability
 * and remove action. With one desktop, the row is never highlighted, tappable or removable, even
 * when offline. With two or more, every row is tappable, and only rows that are neither on the LAN
 * nor cloud-online get a remove button.
 */
@Composable
private fun DesktopList(
    list: List<AccountDesktop>,
    selected: AccountDesktop?,
    model: CompanionModel,
    onSelect: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // `lan` is true when the model can resolve a LAN origin for the desktop. `dimmed` then
        // marks machines with no LAN origin and `cloudOnline` false. Despite the name, it only
        // gates the remove button and does not change the row's look.
        list.forEach { desktop ->
            val lan = model.lanOriginFor(desktop) != null
            // 既不同 Wi-Fi、也云不在线的机器。
            val dimmed = !lan && !desktop.cloudOnline
            // 选中高亮只在多台候选时显示。
            val isOn = list.size > 1 && desktop.hostId == selected?.hostId
            // `onSelect` becomes null when there is a single desktop, which is what makes
            // DesktopRow skip its clickable modifier. Otherwise the lambda captures this row's
            // hostId.
            DesktopRow(
                desktop = desktop,
                lan = lan,
                isSelected = isOn,
                // 只有多台候选时行才可点选。
                onSelect = onSelect.takeIf { list.size > 1 }?.let { onSelect -> { onSelect(desktop.hostId) } },
                // 只有多台候选、且既不同 Wi-Fi 也云不在线的电脑才给删除入口。
                onRemove = if (list.size > 1 && dimmed) {
                    { model.removeAccountDesktop(desktop) }
                } else null,
            )
        }
    }
}

/**
 * Draws one desktop card. The border turns accent-coloured and a check icon appears only when
 * `isSelected` is true. The card is clickable only when `onSelect` is non-null, and a remove
 * button appears only when `onRemove` is non-null. Channel badges are chosen by priority: LAN
 * first, then cloud, then none.
 */
@Composable
private fun DesktopRow(
    desktop: AccountDesktop,
    lan: Boolean,
    isSelected: Boolean,
    onSelect: (() -> Unit)?,
    onRemove: (() -> Unit)?,
) {
    val palette = QualatiaTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // Clipping before `background` and `clickable` keeps both the fill and the ripple inside the
    // 12dp corners. The clickable modifier is added through `then` so that rows with a null
    // `onSelect` get no press feedback at all.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.card)
            .border(0.75.dp, if (isSelected) palette.accent else palette.stroke, shape)
            .then(if (onSelect != null) Modifier.clickable(onClick = onSelect) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = Icons.Rounded.Computer,
            contentDescription = null,
            tint = palette.accent,
            modifier = Modifier.size(22.dp),
        )
        Text(
            text = desktop.displayName,
            color = palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // 用图标 + 文字标出这台电脑走的通道：同 Wi-Fi 是局域网直连，否则看是否云端在线。
        if (lan) {
            // When the desktop is on the LAN, this badge wins even if it is also cloud-online, so
            // at most one channel badge is shown.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(palette.pass.copy(alpha = 0.14f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(
                    imageVector = Icons.Rounded.Wifi,
                    contentDescription = null,
                    tint = palette.pass,
                    modifier = Modifier.size(11.dp),
                )
                Text(
                    text = "局域网极速",
                    color = palette.pass,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        } else if (desktop.cloudOnline) {
            // Reached only without a LAN origin. A desktop that is neither on the LAN nor
            // cloud-online shows no channel badge.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(palette.pass.copy(alpha = 0.14f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(
                    imageVector = Icons.Rounded.Cloud,
                    contentDescription = null,
                    tint = palette.pass,
                    modifier = Modifier.size(11.dp),
                )
                Text(
                    text = "云端在线",
                    color = palette.pass,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The platform label is optional. A null `platformBadge` simply leaves it out of the row.
        desktop.platformBadge?.let { badge ->
            Text(
                text = badge,
                color = palette.textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(palette.segmentedTrack)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        if (isSelected) {
            Icon(
                imageVector = Icons.Rounded.CheckCircle,
                contentDescription = null,
                tint = palette.accent,
                modifier = Modifier.size(18.dp),
            )
        }
        // 右侧删除按钮：24dp 圆形热区 + Close 图标，颜色取 textTertiary。
        if (onRemove != null) {
            // This box sits inside a row that may itself be clickable. Its own clickable takes the
            // tap, so pressing the close icon removes the desktop rather than selecting it.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onRemove),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "移除离线电脑",
                    tint = palette.textTertiary,
                    modifier = Modifier.size(15.dp),
                )
            }
        }
    }
}

// LAN 发现到但没对上账号电脑的节点一行：点「连接」进对比连接码接入流程。
// 与 DesktopRow 同样的卡片样式（card 底 + stroke），右侧常驻 accent 胶囊「连接」。
@Composable
private fun LanDiscoveredHostRow(host: DiscoveredLanHost, onConnect: () -> Unit) {
    val palette = QualatiaTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // The entire row is the tap target. The trailing "connect" pill below is purely visual and has
    // no click handler of its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.card)
            .border(0.75.dp, palette.stroke, shape)
            .clickable(onClick = onConnect)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = Icons.Rounded.Computer,
            contentDescription = null,
            tint = palette.textSecondary,
            modifier = Modifier.size(20.dp),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = host.displayName,
                color = palette.textPrimary,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "对比连接码接入",
                color = palette.textSecondary,
                fontSize = 12.sp,
            )
        }
        Text(
            text = "连接",
            color = palette.accent,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(palette.accent.copy(alpha = 0.14f))
                .padding(horizontal = 10.dp, vertical = 5.dp),
        )
    }
}

// 选中电脑后一键连接；没有可用传输路径（不同 Wi-Fi 且没开云）时置灰并给出原因。
@Composable
private fun SingleTapConnectArea(state: UiState, desktop: AccountDesktop, model: CompanionModel) {
    val palette = QualatiaTheme.colors
    // Uses the same LAN test as DesktopList, so the button's reachability agrees with the LAN
    // badge on the row.
    val lan = model.lanOriginFor(desktop) != null
    // Cloud reachability comes from the account overview's relay permission, not from this
    // desktop's `cloudOnline` flag. A null overview counts as no cloud.
    val cloud = state.accountOverview?.canUseCloudRelay == true
    val reachable = lan || cloud
    // The reason follows the same priority as the connection: LAN wins over cloud. A desktop
    // reachable both ways therefore reports the direct LAN path.
    val reason = when {
        lan -> "同一 Wi-Fi 自动走局域网直连"
        cloud -> "当前通过 Dimo 云服务连接"
        else -> "当前不在同一 Wi-Fi，且账号未开通云服务"
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The model connects whatever it holds as the selected desktop. The `desktop` parameter
        // here only feeds the reachability check, so selection must already be recorded through
        // `selectAccountDesktop`.
        val onConnect = remember(model) { { model.connectSelectedAccountDesktop() } }
        // Alpha is applied to the whole box so the button fades to 0.4 when unreachable.
        // `clickable(enabled = reachable)` then ignores taps and shows no ripple, instead of
        // calling the model.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (reachable) 1f else 0.4f)
                .clip(RoundedCornerShape(12.dp))
                .background(palette.accent)
                .clickable(enabled = reachable, onClick = onConnect)
                .padding(vertical = 13.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "一键连接",
                color = palette.onAccent,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            text = reason,
            color = if (reachable) palette.textSecondary else palette.danger,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws a non-interactive card with the target's name, styled like the desktop rows but without a
 * border highlight, badges or a click action.
 */
@Composable
private fun ConnectingTargetPreview(displayName: String) {
    val palette = QualatiaTheme.colors
    val shape = RoundedCornerShape(12.dp)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.card)
            .border(0.75.dp, palette.stroke, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Icon(
            imageVector = Icons.Rounded.Computer,
            contentDescription = null,
            tint = palette.accent,
            modifier = Modifier.size(20.dp),
        )
        Text(
            text = displayName,
            color = palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// 待桌面端核对的连接码块：展示大号连接码，提示用户到桌面端核对并允许；
// 手机侧没有可点的批准按钮。
@Composable
private fun ApprovalPromptCard(hostName: String, sasCode: String) {
    val palette = QualatiaTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.card)
            .border(0.75.dp, palette.stroke, shape)
            .padding(horizontal = 18.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "请在电脑「$hostName」上核对连接码并点击允许",
            color = palette.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        // The code uses a monospaced family with tabular figures and extra letter spacing, so each
        // character takes equal width and stays easy to compare with the desktop's display.
        Text(
            text = sasCode,
            style = TextStyle(
                color = palette.accent,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = plexMono,
                fontFeatureSettings = "tnum",
                letterSpacing = 3.sp,
            ),
        )
        // The spinner signals that the phone is waiting. Progress comes from the desktop's
        // decision, which later moves the sheet to another stage.
        LoadingState("等待电脑端确认…")
    }
}

/**
 * Emits the message row and the retry button as separate children, so they stack using the parent
 * column's 14dp spacing rather than a layout of their own.
 */
@Composable
private fun FailureState(message: String, onRetry: () -> Unit) {
    val palette = QualatiaTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = Icons.Rounded.Warning,
            contentDescription = null,
            tint = palette.danger,
            modifier = Modifier.size(18.dp),
        )
        // Centered alignment only affects wrapped lines, because the row sizes the text to its
        // content next to the warning icon.
        Text(text = message, color = palette.danger, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
    // The retry action is the caller's lambda; in the sheet it is `model::retryDesktopConnect`.
    PrimaryButton(label = "重试", onClick = onRetry)
}

// 没电脑时直接给下载入口。
@Composable
private fun NoDesktopGuide(onDownload: () -> Unit) {
    val palette = QualatiaTheme.colors
    // Like FailureState, this emits two siblings into the caller's column instead of wrapping
    // them, so the hint and the download button take the sheet's spacing.
    Text(
        text = "在电脑上安装 Dimo 并登录同一账号，即可免输码连接",
        color = palette.textSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
    PrimaryButton(label = "下载 Dimo", onClick = onDownload)
}
