/*
 * Builds the manual pairing screen from UiState and sends each action to CompanionModel: going
 * back, dismissing notices, manual pairing, host discovery and inline LAN connection. The typed
 * code and address live in saveable state owned by the screen and reach the model only when the
 * pair button is pressed. Discovered hosts are filtered to those that are not cloud services. The
 * single lanSasState then decides, row by row, which row carries the connection band and whether
 * any row takes taps. A private extension reads the host out of either SAS case so that rows can
 * match it by id.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.DiscoveredLanHost
import dev.qualatia.companion.NoticeSeverity
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.LanSasInlineState
import dev.qualatia.companion.app.Route
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono

/**
 * The ManualPair layer: scan a QR code, pair with the connection code (and, optionally, the
 * desktop's address), or pick a desktop found on this Wi-Fi and compare the code it shows. Leaving
 * the screen cancels an inline LAN connection (PairingCodeDisposable).
 */
@Composable
fun PairingScreen(
    state: UiState,
    model: CompanionModel,
    onScanQr: () -> Unit,
) {
    val colors = QualatiaTheme.colors
    // Both fields survive recreation through rememberSaveable and are not cleared after a pairing
    // attempt, so a failed attempt leaves the typed values in place.
    var code by rememberSaveable { mutableStateOf("") }
    var origin by rememberSaveable { mutableStateOf("") }
    // Recomputed on every recomposition. The empty-state text below checks this filtered list, so
    // a network that only reports cloud services still shows the empty message.
    val lanHosts = state.discoveredHosts.filter { !it.isCloudService }
    val sas = state.lanSasState

    // Keyed on model, so the disposable is built once per model instance and disposed when the
    // screen leaves composition or a different model is passed.
    DisposableEffect(model) { PairingCodeDisposable(model) }
    // The list of desktops on this Wi-Fi is refreshed each time the screen opens.
    LaunchedEffect(model) { model.discoverHosts() }

    // imePadding and verticalScroll together keep the fields and the pair button reachable while
    // the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Back always routes to the conversation list, whichever screen opened this one.
        FloatingCircleBackButton(onClick = { model.go(Route.Conversations) })
        Text("连接电脑", color = colors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            "在电脑端「远程连接」中查看配对二维码或 8 位连接码",
            color = colors.textSecondary,
            fontSize = 14.sp,
        )

        // An error takes its severity from hostBannerSeverity, while a notice is always Info. Both
        // banners dismiss through the same dismissNotice call, and both appear when both values
        // are set.
        state.error?.let { error ->
            HostBanner(error, hostBannerSeverity(error)) { model.dismissNotice() }
        }
        state.notice?.let { notice ->
            HostBanner(notice, NoticeSeverity.Info) { model.dismissNotice() }
        }

        // The whole row is the tap target, and it only calls onScanQr; starting the scanner is
        // left to the caller.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.card)
                .border(0.75.dp, colors.stroke, RoundedCornerShape(12.dp))
                .clickable(onClick = onScanQr)
                .padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.QrCodeScanner, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.accent)
            Text("扫码配对", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }

        GroupLabel("连接码")
        SurfaceCard {
            SettingTextField("连接码", code, { code = it })
            HorizontalDivider(color = colors.stroke, thickness = 0.5.dp)
            SettingTextField("电脑地址", origin, { origin = it })
        }
        Text(
            "电脑地址可不填，会自动查找在线的电脑",
            color = colors.textTertiary,
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 4.dp),
        )
        // Only a blank code disables the button; the address may stay empty. Origin and code are
        // passed untrimmed, exactly as typed. While state.pairing is true, PrimaryButton shows its
        // loading content and ignores taps.
        PrimaryButton(
            text = "配对",
            onClick = { model.pairManual(origin, code, false) },
            enabled = code.isNotBlank(),
            loading = state.pairing,
        )

        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "当前 Wi-Fi 发现电脑",
                modifier = Modifier.weight(1f),
                color = colors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // While a search runs, the refresh icon is replaced by the spinner, so no second
            // discoverHosts call can be started from this row.
            if (state.discoveringHosts) {
                LoadingState("正在查找…")
            } else {
                Icon(
                    Icons.Rounded.Refresh,
                    contentDescription = "重新查找",
                    modifier = Modifier.size(20.dp).clickable { model.discoverHosts() },
                    tint = colors.textSecondary,
                )
            }
        }
        // The message waits until discovery has stopped, so a search still in progress shows only
        // the spinner, even with no hosts yet.
        if (lanHosts.isEmpty() && !state.discoveringHosts) {
            Text("同一 Wi-Fi 下暂未发现运行中的 Dimo 电脑", color = colors.textTertiary, fontSize = 13.sp)
        }
        // Only the row whose host id matches the SAS state gets that state. Every row is disabled
        // while any inline connection exists, so a second host cannot be started until the first
        // is cancelled or cleared. Example: hosts A and B with Connecting(A) give row A a spinner
        // and a cancel link, while row B keeps its plain look but ignores taps.
        lanHosts.forEach { host ->
            val hostSas = sas?.takeIf { it.lanHost.id == host.id }
            LanHostRow(host, hostSas, enabled = sas == null, onCancel = { model.cancelLanHostInline() }) {
                model.connectLanHostInline(host)
            }
        }
    }
}

/**
 * Both cases carry host, so the when needs no else; a new LanSasInlineState case will not compile
 * until it is added here.
 */
private val LanSasInlineState.lanHost: DiscoveredLanHost
    get() = when (this) {
        is LanSasInlineState.Connecting -> host
        is LanSasInlineState.AwaitingApproval -> host
    }

// One desktop on this Wi-Fi; while it is being connected the row carries the inline SAS band:
// the spinner, then the code to compare on the desktop.
@Composable
private fun LanHostRow(
    host: DiscoveredLanHost,
    sas: LanSasInlineState?,
    enabled: Boolean,
    onCancel: () -> Unit,
    onConnect: () -> Unit,
) {
    val colors = QualatiaTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // The accent border marks the row being connected. The row's own clickable is disabled on
    // every row during a connection, including the active one, so cancelling goes through the
    // separate text below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.card)
            .border(0.75.dp, if (sas != null) colors.accent else colors.stroke, shape)
            .clickable(enabled = enabled, onClick = onConnect)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Rounded.Computer, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.textSecondary)
            Text(
                host.displayName,
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The connect hint disappears once a SAS state exists, because the row can no longer
            // be tapped then.
            if (sas == null) {
                Text("连接", color = colors.accent, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        when (sas) {
            is LanSasInlineState.Connecting -> LoadingState("正在连接…")
            is LanSasInlineState.AwaitingApproval -> {
                Text(
                    "请在电脑「${sas.hostName}」上核对连接码并点击允许",
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                // Tabular figures and the monospace family give every digit the same width, with
                // extra letter spacing between them.
                Text(
                    sas.sasCode,
                    style = TextStyle(
                        color = colors.accent,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = plexMono,
                        fontFeatureSettings = "tnum",
                        letterSpacing = 3.sp,
                    ),
                )
                LoadingState("等待电脑端确认…")
            }
            // Without a SAS state the row is only the host line.
            null -> Unit
        }
        // Cancel shows in both the Connecting and AwaitingApproval states. Its own clickable still
        // receives taps while the parent column's clickable is disabled.
        if (sas != null) {
            Text(
                "取消",
                modifier = Modifier.clickable(onClick = onCancel).padding(horizontal = 12.dp, vertical = 4.dp),
                color = colors.textTertiary,
                fontSize = 13.sp,
            )
        }
    }
}
