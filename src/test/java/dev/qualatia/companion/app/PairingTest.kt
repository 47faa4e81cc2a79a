/*
 * Walks pairing and sign-in flows from the app's start, checking the host's devices and requests
 * or the model's state afterwards. The UI is driven through tap, which waits for a text, scrolls
 * to it where it can, clicks, then lets the app run. Ways into pairing include a scanned code, a
 * pairing link sent as a VIEW intent, a typed connection code, a desktop found on the local
 * network and a connect request approved by comparing codes. Camera permission, network
 * capabilities and started activities are set or read through Robolectric shadows.
 */
package dev.qualatia.companion.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import dev.qualatia.companion.HostOrigin
import dev.qualatia.companion.PairingClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Pairing and connecting a desktop (C1-C9) and the account login (A1), from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PairingTest {
    @get:Rule val app = AppHarness()

    @Test
    fun aScannedCodePairsAndADeniedCameraFallsBackToTheCode() {
        val scenario = app.launch()
        tap("使用连接码配对")
        app.untilShown("连接电脑")
        // Granted before the scan button is tapped, so the scanner opens.
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA)
        tap("扫码配对")
        app.untilShown("请扫描桌面端「远程连接」中的配对二维码")
        // The camera is the device's part: its decoded frame reaches the scanner's callback.
        scenario.onActivity { activity ->
            val scanner = views(activity.window.decorView).filterIsInstance<DecoratedBarcodeView>().single()
            // BarcodeView keeps its callback in a private field named callback, read by reflection
            // so a decoded result can be handed to it.
            val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(scanner.barcodeView) as BarcodeCallback
            // The invitation text is passed as a QR result with no raw bytes, points or source
            // data.
            callback.barcodeResult(BarcodeResult(Result(app.host.createInvitation().text, null, null, BarcodeFormat.QR_CODE), null))
        }
        app.until { app.online() }
        assertEquals(1, app.host.devices().size)
        // Denied now, so the next scan attempt's permission request comes back refused.
        shadowOf(app.app).denyPermissions(Manifest.permission.CAMERA)
        app.untilShown("设置")
        app.compose.onAllNodesWithText("设置").onFirst().performClick()
        tap("已配对的电脑")
        tap("扫码配对")
        // The app's last permission request is answered as denied with its own request code, so
        // the activity sees the denial through its normal callback.
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        app.untilShown("电脑地址")
        // A refused camera leads to the manual pairing route.
        assertEquals(Route.ManualPair, app.model.state.value.route)
    }

    @Test
    fun anExpiredInvitationIsRefused() {
        // A zero-second lifetime leaves the invitation expired when the link is handled, so the
        // app reports an error, no device is added and the app stays offline.
        app.launch(link(app.host.createInvitation(ttlSeconds = 0).text))
        app.until { app.model.state.value.error != null }
        assertTrue(app.host.devices().isEmpty())
        assertFalse(app.online())
    }

    @Test
    fun aScanWithACustomNodeAsksWhichNodeAndLeadsWithIt() {
        app.site.addAccount("ann@example.com", "pw-123456")
        val scenario = app.launch()
        app.untilShown("欢迎回来")
        signIn(app, "ann@example.com", "pw-123456")
        app.until { app.model.state.value.accountSignedIn }
        // With a custom relay origin set, the delivered link makes the app ask which node to use.
        app.model.setCustomRelayOrigin(app.host.origin)
        scenario.deliver(link(app.host.createInvitation().text))
        app.untilShown("选择连接节点")
        // The computer as paired, before its own list of addresses and the account's copy replace it.
        val paired = CoroutineScope(Dispatchers.Unconfined).async { app.model.state.first { it.profiles.isNotEmpty() }.profiles.single() }
        tap("自建节点")
        app.until { app.online() && paired.isCompleted }
        // The first reachability entry must be the custom node's origin, then /t/, then the host
        // id.
        assertEquals("${app.host.origin}/t/${app.host.hostId}", runBlocking { paired.await() }.reachability.first().origin)
    }

    @Test
    fun aConnectionCodeAloneFindsTheDesktopAndAWrongOneIsReported() {
        app.launch()
        tap("使用连接码配对")
        // The first editable field is the code input; the handle is kept for the second attempt.
        val code = app.compose.onAllNodes(hasSetTextAction())[0]
        code.performTextInput("WRONG234")
        tap("配对")
        // Waits until the attempt has finished with an error, not just until it starts.
        app.until { app.model.state.value.error != null && !app.model.state.value.pairing }
        assertTrue(app.host.devices().isEmpty())
        // The valid code is typed in lower case, and pairing must still succeed.
        code.performTextReplacement(app.host.createInvitation().code.lowercase())
        tap("配对")
        app.until { app.online() }
        assertEquals(1, app.host.devices().size)
    }

    @Test
    fun aDesktopOnThisWifiPairsOnceItsCodeIsApproved() {
        app.launch()
        tap("使用连接码配对")
        // A substring match finds the discovered desktop's entry by part of its name.
        tap("Studio", substring = true)
        // The app's request shows up on the host as pending, and its comparison code must be on
        // screen before approval.
        val request = app.untilFound { app.host.pendingConnectRequests().firstOrNull() }
        app.untilShown(request.sasCode)
        app.host.approve(request.id)
        app.until { app.online() }
        assertEquals(app.host.hostId, app.model.state.value.selectedHostId)
    }

    @Test
    fun theConnectSheetWaitsForApprovalAndRetriesAfterARejection() {
        app.site.addAccount("ann@example.com", "pw-123456")
        app.launch()
        app.untilShown("欢迎回来")
        signIn(app, "ann@example.com", "pw-123456")
        tap("连接电脑")
        tap("对比连接码接入")
        val first = app.untilFound { app.host.pendingConnectRequests().firstOrNull() }
        app.untilShown(first.sasCode)
        // After the host rejects the request, the sheet offers a retry, which sends a new request
        // with its own code.
        app.host.reject(first.id)
        tap("重试")
        val second = app.untilFound { app.host.pendingConnectRequests().firstOrNull() }
        app.untilShown(second.sasCode)
        app.host.approve(second.id)
        // desktopConnect goes back to null once the connect flow is over.
        app.until { app.online() && app.model.state.value.desktopConnect == null }
    }

    @Test
    fun replacingThePhoneAlreadyLinkedTakesItsPlace() {
        // Another phone is paired first by redeeming an invitation directly, so the host already
        // has a linked device.
        PairingClient().redeem(HostOrigin.parse(app.host.origin), app.host.createInvitation().pairingToken, "Old Pixel", false)
        app.launch(link(app.host.createInvitation().text))
        tap("这台电脑已连接手机「Old Pixel」，要替换吗？")
        tap("替换")
        app.until { app.online() }
        // The old device ends up revoked and the new one active, in the host's device order.
        assertEquals(listOf(true, false), app.host.devices().map { it.revoked })
    }

    @Test
    fun atTheStartTheAppReconnectsAndOffTheWifiOffersTheCloud() {
        // A first paired run stores the pairing; closing its scenario makes the next launch start
        // from storage.
        app.launchPaired().also { app.until { app.online() } }.close()
        val connectivity = app.app.getSystemService(ConnectivityManager::class.java)!!
        val cellular = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) }
        // The active network now reports a cellular transport, so the app treats the local network
        // as gone and offers the cloud.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, cellular)
        app.launch()
        tap("局域网已断开，是否切换至云服务？")
        tap("切换")
        app.until { app.online() }
        // Still one device, so the cloud reconnect reused the stored pairing.
        assertEquals(1, app.host.devices().size)
    }

    @Test
    fun aLoginCodeSignsInAndAWrongOneIsReported() {
        app.site.addAccount("ann@example.com", "pw-123456")
        app.launch()
        tap("验证码登录")
        val fields = app.compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("ann@example.com")
        tap("发送验证码")
        // The site keeps the code it sent, and the test reads it back.
        val code = app.untilFound { app.site.lastCode("ann@example.com") }
        // A wrong code that cannot match: 000000, or 111111 if 000000 was the real code.
        fields[1].performTextInput("000000".takeIf { it != code } ?: "111111")
        // onNode requires exactly one toggleable node; it is scrolled into view and ticked before
        // signing in.
        app.compose.onNode(isToggleable()).performScrollTo().performClick()
        app.compose.onAllNodesWithText("登录")[0].performScrollTo().performClick()
        app.untilShown("账号或密码错误")
        fields[1].performTextReplacement(code)
        app.compose.onAllNodesWithText("登录")[0].performScrollTo().performClick()
        app.until { app.model.state.value.accountSignedIn }
    }

    @Test
    fun theBrowserLoginSignsInOnceTheSiteApprovesIt() {
        app.site.addAccount("ann@example.com", "pw-123456")
        app.launch()
        app.untilShown("欢迎回来")
        app.compose.onNode(isToggleable()).performScrollTo().performClick()
        app.compose.onAllNodesWithText("使用 GitHub 登录")[0].performScrollTo().performClick()
        // Polls the started activities until a VIEW intent appears, which is the browser opening.
        val browser = app.untilFound { shadowOf(app.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        // The browser must open the site's GitHub OAuth start path, and the URL is the failure
        // message.
        assertTrue(browser.dataString!!, browser.dataString!!.startsWith("${app.site.origin}/api/auth/oauth/github/start"))
        // The site approves the pending login for the account, which the app then picks up.
        app.site.approveDesktopLogin("ann@example.com")
        // Signed in, the app brings itself back over the browser.
        app.untilFound { shadowOf(app.app).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name } }
        assertTrue(app.model.state.value.accountSignedIn)
    }


    /**
     * A pairing link is a VIEW intent carrying the text as its data, aimed at MainActivity.
     */
    private fun link(text: String) = Intent(Intent.ACTION_VIEW, Uri.parse(text), app.app, MainActivity::class.java)

    /**
     * Waits for text, then clicks the first match. substring allows matching part of a node's
     * text.
     */
    private fun tap(text: String, substring: Boolean = false) {
        app.untilShown(text, substring)
        val node = app.compose.onAllNodes(hasText(text, substring)).onFirst()
        // performScrollTo fails when the node has no scrollable ancestor; runCatching ignores that
        // and the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        // Lets the app run briefly through app.run(200) so the click's effects can take hold
        // before the next step.
        app.run(200)
    }

    /**
     * Lists the view and all its descendants depth first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
