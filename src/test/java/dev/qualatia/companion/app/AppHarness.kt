package dev.qualatia.companion.app

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.app.monitor.SystemIslandOverlayController
import dev.qualatia.companion.app.update.AppUpdateManager
import dev.qualatia.stubs.AccountSiteStub
import dev.qualatia.stubs.AndroidKeyStoreStub
import dev.qualatia.stubs.DesktopHostStub
import dev.qualatia.stubs.UpdateServerStub
import dev.qualatia.stubs.start
import java.io.File
import java.time.Duration
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app as a phone starts it, for the tests: the stand-ins of stubs/ on this machine at the ports
 * pom.xml's settings name, a device on Wi-Fi with its key store, then MainActivity; [compose] finds
 * and works its screens.
 */
class AppHarness : TestRule {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val compose = createEmptyComposeRule()
    lateinit var updates: UpdateServerStub
    lateinit var site: AccountSiteStub
    lateinit var host: DesktopHostStub
    /** The desktop's project "demo", a real folder. */
    lateinit var projectDir: File
    lateinit var model: CompanionModel
    private var scenario: ActivityScenario<MainActivity>? = null

    private val machine = object : ExternalResource() {
        override fun before() {
            // A global state change of the last test's screens whose apply notice was still queued
            // when its looper was cleared would keep this test's UI from ever getting idle.
            Snapshot.sendApplyNotifications()
            AndroidKeyStoreStub.install()
            // Each test is a fresh process: its singletons start anew (the view-model factory
            // keeps the Application it first saw, the update manager its context and last check).
            for ((owner, field) in listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "_instance", AppUpdateManager::class.java to "instance")) {
                owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
            }
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
            updates = UpdateServerStub().start()
            site = AccountSiteStub(updates).start(portOf("QUALATIA_SITE_URL"))
            host = DesktopHostStub(name = "Studio").start(portOf("QUALATIA_RELAY_URL"))
            projectDir = File(host.home, "demo").apply { mkdirs(); resolve("README.md").writeText("# demo\n") }
            host.addProject("demo", projectDir)
        }

        override fun after() {
            scenario?.close()
            // The process ends with the test: the overlay singleton drops what it shows.
            SystemIslandOverlayController.updateState(app, null, null)
            shadowOf(Looper.getMainLooper()).idle()
            host.shutdown()
            site.shutdown()
            updates.shutdown()
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(machine).around(compose).apply(base, description)

    /** Starts MainActivity with [intent], as the launcher or a link would. */
    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { started ->
            scenario = started
            started.onActivity { model = ViewModelProvider(it)[CompanionModel::class.java] }
        }

    /** Starts the app with a pairing link to the desktop stand-in, as its QR code or link hands it over. */
    fun launchPaired(): ActivityScenario<MainActivity> =
        launch(Intent(app, MainActivity::class.java).putExtra("pairing_invitation", host.createInvitation().text))

    /** The app is connected to the desktop. */
    fun online() = model.state.value.connection == ConnectionState.Online

    /** Lets the app run for about [ms]: see [until]. */
    fun run(ms: Long) = repeat((ms / 25).toInt()) { step() }

    /**
     * Lets the app run until [condition] holds: the main looper and the screens' clock at about the
     * pace of real time (their delays included), and the app's background threads for real.
     */
    fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "the app did not get there in $timeoutMs ms" }
            step()
        }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        compose.mainClock.advanceTimeBy(25)
        Thread.sleep(25)
    }

    /** Makes [gesture] until [condition] holds: one that lands while a screen still settles is lost. */
    fun until(gesture: () -> Unit, condition: () -> Boolean) = until {
        if (!condition()) gesture().also { run(500) }
        condition()
    }

    /** Waits until a node shows [text]. */
    fun untilShown(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
        until(timeoutMs) { compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}

/** The port of the stand-in that the setting [name] (pom.xml's surefire environment) points the app at. */
private fun portOf(name: String) = java.net.URI(System.getenv(name)).port
