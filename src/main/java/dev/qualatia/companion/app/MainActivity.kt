/*
 * Hosts the Compose UI and feeds launch and new intents into the model. onCreate sets up
 * notification channels, starts the monitor service, asks for notification permission and handles
 * intent extras before drawing AppContent from the model's state flow. Start and stop report
 * foreground changes to both the overlay controller and the model, while start and resume drive
 * the update manager. Intent handling acts on one kind of request at a time in a fixed order and
 * removes the extras it used, so reading the same intent again does not repeat the action.
 */
package dev.qualatia.companion.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.activity.ComponentActivity
import dev.qualatia.companion.app.monitor.CompanionMonitorService
import dev.qualatia.companion.app.monitor.SystemIslandOverlayController
import dev.qualatia.companion.app.monitor.SystemNotifier
import dev.qualatia.companion.app.ui.AppContent
import dev.qualatia.companion.app.ui.theme.CompanionTheme
import dev.qualatia.companion.app.update.AppUpdateManager

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the model outlives configuration changes and keeps the
     * state that setContent collects.
     */
    private val model: CompanionModel by viewModels()
    private val updateManager by lazy { AppUpdateManager.getInstance(this) }
    /**
     * Registered as a field initializer because registration has to happen before the activity is
     * started. The result callback is empty, so a denial changes nothing here.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        SystemNotifier.ensureChannels(this)
        CompanionMonitorService.start(this)
        requestNotificationPermissionIfNeeded()
        // Handles the launch intent here; intents sent to an already running instance arrive
        // through onNewIntent instead.
        handleIntentExtras(intent)
        setContent {
            // Recomposes whenever the model's state flow emits, and both the theme and the content
            // read this one snapshot.
            val ui by model.state.collectAsState()
            CompanionTheme(appearance = ui.appearance, choice = ui.accent) {
                AppContent(activity = this, ui = ui)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        SystemIslandOverlayController.setAppForeground(this, true)
        model.onAppForegroundChanged(true)
        // Runs on every start; fromBackground = false marks it as an automatic foreground check
        // rather than a background one.
        updateManager.checkIfDue(fromBackground = false)
    }

    override fun onResume() {
        super.onResume()
        updateManager.onActivityResumed()
    }

    override fun onStop() {
        super.onStop()
        model.onAppForegroundChanged(false)
        SystemIslandOverlayController.setAppForeground(this, false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntentExtras(intent)
    }

    private fun requestNotificationPermissionIfNeeded() {
        // The runtime notification permission exists only from API 33 (TIRAMISU), so older
        // versions skip the request.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun handleIntentExtras(intent: Intent?) {
        val source = intent ?: return
        // The update-dialog flag takes precedence, and the checks after it run only when the flag
        // is absent or false.
        if (source.getBooleanExtra("qualatia_open_update_dialog", false)) {
            source.removeExtra("qualatia_open_update_dialog")
            updateManager.openUpdateDialog()
            return
        }

        val action = source.getStringExtra("qualatia_notif_action").orEmpty()
        if (action.isNotBlank()) {
            val convId = source.getStringExtra("qualatia_notif_conv_id").orEmpty()
            val targetId = source.getStringExtra("qualatia_notif_target_id").orEmpty()
            val optionId = source.getStringExtra("qualatia_notif_option_id").orEmpty()
            // 0 is the default when the extra is missing, and below it means there is no
            // notification to cancel.
            val notifId = source.getIntExtra("qualatia_notif_id", 0)
            source.removeExtra("qualatia_notif_action")
            source.removeExtra("qualatia_notif_conv_id")
            source.removeExtra("qualatia_notif_target_id")
            source.removeExtra("qualatia_notif_option_id")
            source.removeExtra("qualatia_notif_id")
            // Any failure while cancelling is swallowed, so the action still reaches the model.
            if (notifId != 0) runCatching { NotificationManagerCompat.from(this).cancel(notifId) }
            model.handleSystemNotificationAction(action, convId, targetId, optionId)
            return
        }

        val conversationId = source.getStringExtra("open_conversation_id")
        if (!conversationId.isNullOrBlank()) {
            source.removeExtra("open_conversation_id")
            model.openConversation(conversationId)
            return
        }

        // A non-blank extra wins over the data string. The data string is used only with a
        // qualatia-pairing: or dimo-pairing: prefix, matched case-insensitively.
        val pairing =
            source.getStringExtra("pairing_invitation")?.takeIf { it.isNotBlank() }
                ?: source.dataString?.takeIf {
                    // For example, a data string starting with QUALATIA-PAIRING: is accepted,
                    // while one with any other prefix makes the method return without pairing.
                    it.startsWith("qualatia-pairing:", ignoreCase = true) ||
                        it.startsWith("dimo-pairing:", ignoreCase = true)
                }
                ?: return
        source.removeExtra("pairing_invitation")
        // Clearing the data as well as the extra stops a later read of this intent from pairing a
        // second time.
        source.data = null
        model.pairFromRaw(pairing)
    }
}
