/*
 * Keeps at most one overlay window above other apps that shows either an attention toast or an
 * island card, and only while the app is in the background and has something to show. Callers
 * write state into the flows and post syncWindow to the main looper. syncWindow either removes the
 * window or creates it once. After that, the Compose content redraws from the flows without the
 * view being added again. User actions in the overlay go to the nullable callback properties, and
 * nothing happens for a callback that is unset.
 */
package dev.qualatia.companion.app.monitor

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import dev.qualatia.companion.PendingQuestion
import dev.qualatia.companion.QuestionChoice
import dev.qualatia.companion.app.MainActivity
import dev.qualatia.companion.app.ui.CompanionToastOverlay
import dev.qualatia.companion.app.ui.DynamicIslandOverlay
import dev.qualatia.companion.app.ui.theme.AccentChoice
import dev.qualatia.companion.app.ui.theme.Appearance
import dev.qualatia.companion.app.ui.theme.CompanionTheme
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shows the dynamic-island UI as a system overlay (Android WindowManager) whenever the app
 * is not in the foreground.
 *
 * ## Lifecycle
 * - [setAppForeground] reports whether the app is in the foreground.
 * - [updateState] pushes the current dynamic-island state.
 * - The overlay window is attached/detached based on both signals.
 * - [detach] removes the window.
 *
 * Falls back silently to no-op when the app lacks SYSTEM_ALERT_WINDOW.
 */
object SystemIslandOverlayController {

    /**
     * All window work is posted to this handler so that WindowManager and ComposeView calls run on
     * the main thread, whichever thread calls setAppForeground, updateState or detach.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the application context from the latest setter call; syncWindow returns early until a
     * setter has stored one.
     */
    private var appContext: Context? = null

    /** True while the app is in the foreground. */
    private val isForegroundFlow = MutableStateFlow(true)

    /**
     * The Compose content reads these four flows through collectAsState, so an updateState call
     * while the window is attached redraws it in place.
     */
    private val liveActivityFlow = MutableStateFlow<TaskLiveActivityState?>(null)
    private val toastFlow = MutableStateFlow<CompanionAttentionToast?>(null)
    private val actionBusyFlow = MutableStateFlow(false)
    private val actionErrorFlow = MutableStateFlow<String?>(null)

    /**
     * These three window fields are set when the window is attached and cleared on removal; a
     * non-null composeView means the window is on screen.
     */
    private var windowManager: WindowManager? = null
    private var composeView: ComposeView? = null
    private var lifecycleOwner: OverlayLifecycleOwner? = null

    // Action callbacks wired from outside.
    var onDismissToast: (() -> Unit)? = null
    var onDismissIsland: (() -> Unit)? = null
    var onRespondPermission: ((conversationId: String, permissionId: String, optionId: String) -> Unit)? = null
    var onRespondQuestion: ((conversationId: String, question: PendingQuestion, choice: QuestionChoice?, sessionId: String?) -> Unit)? = null
    var onSendQuickReply: ((toast: CompanionAttentionToast, reply: String) -> Unit)? = null

    /** Records whether the app is in the foreground and re-syncs the overlay window. */
    fun setAppForeground(context: Context, inForeground: Boolean) {
        appContext = context.applicationContext
        // The flow starts as true, so no window appears until a call reports that the app is in
        // the background.
        isForegroundFlow.value = inForeground
        mainHandler.post { syncWindow() }
    }

    /** Updates the island state shown by the overlay and re-syncs the overlay window. */
    fun updateState(
        context: Context,
        liveActivity: TaskLiveActivityState?,
        toast: CompanionAttentionToast?,
        busy: Boolean = false,
        error: String? = null
    ) {
        appContext = context.applicationContext
        liveActivityFlow.value = liveActivity
        toastFlow.value = toast
        actionBusyFlow.value = busy
        actionErrorFlow.value = error
        // The post is still needed when a window is already attached, because clearing both toast
        // and liveActivity must trigger removal.
        mainHandler.post { syncWindow() }
    }

    /**
     * Removes the window whatever the foreground or content state; a later setter call can attach
     * it again.
     */
    fun detach() {
        mainHandler.post { removeWindowImmediate() }
    }

    private fun syncWindow() {
        val context = appContext ?: return
        val foreground = isForegroundFlow.value
        val hasContent = liveActivityFlow.value != null || toastFlow.value != null

        // Any one of these three conditions removes an existing window. For example, foreground
        // true, or toast and liveActivity both null, leads to removal. A missing overlay
        // permission also leads to removal, so the controller does nothing visible.
        if (foreground || !hasContent || !Settings.canDrawOverlays(context)) {
            removeWindowImmediate(); return
        }
        // A window is already attached, so new state reaches it through the flows and nothing is
        // rebuilt.
        if (composeView != null) return

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return
        windowManager = wm

        // The owner is created first so that the ComposeView's view tree has lifecycle, ViewModel
        // store and saved-state owners, which Compose needs when a view is attached outside an
        // activity.
        val owner = OverlayLifecycleOwner()
        owner.onCreate()
        lifecycleOwner = owner

        val view = ComposeView(context).apply {
            setViewTreeLifecycleOwner(owner)
            setViewTreeViewModelStoreOwner(owner)
            setViewTreeSavedStateRegistryOwner(owner)
            setContent {
                val liveActivity by liveActivityFlow.collectAsState()
                val toast by toastFlow.collectAsState()
                val busy by actionBusyFlow.collectAsState()
                val error by actionErrorFlow.collectAsState()
                CompanionTheme(appearance = Appearance.Dark, choice = AccentChoice.Blue) {
                    Column(
                        modifier = Modifier.fillMaxWidth().statusBarsPadding(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // A toast takes priority, so the island card is shown only while there is
                        // no toast.
                        when {
                            toast != null -> {
                                CompanionToastOverlay(
                                    toast = toast!!,
                                    isBusy = busy,
                                    actionError = error,
                                    onDismiss = { onDismissToast?.invoke() },
                                    onOpenConversation = { cid ->
                                        onDismissToast?.invoke()
                                        launchConversationFromBackground(context, cid)
                                    },
                                    onRespondPermission = { cid, pid, oid ->
                                        onRespondPermission?.invoke(cid, pid, oid)
                                    },
                                    onRespondQuestion = { cid, q, choice, sid ->
                                        onRespondQuestion?.invoke(cid, q, choice, sid)
                                    },
                                    onSendQuickReply = { t, reply ->
                                        onSendQuickReply?.invoke(t, reply)
                                    }
                                )
                            }
                            liveActivity != null -> {
                                DynamicIslandOverlay(
                                    state = liveActivity!!,
                                    onOpenConversation = { cid ->
                                        launchConversationFromBackground(context, cid)
                                    },
                                    onDismiss = { onDismissIsland?.invoke() }
                                )
                            }
                        }
                    }
                }
            }
        }

        val windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

        // The window spans the full width and wraps its content's height. Being not focusable and
        // not touch-modal, it lets touches outside its bounds and key input pass to the app below.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            windowType,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // With top gravity, this moves the window 12 pixels down from the top edge.
            y = 12
        }

        // If addView throws, the lifecycle owner is destroyed and composeView stays null, so the
        // next sync tries again from the start.
        runCatching {
            wm.addView(view, params)
            composeView = view
        }.onFailure {
            owner.onDestroy()
            lifecycleOwner = null
            composeView = null
        }
    }

    /** Launch MainActivity with an optional target conversation ID. */
    private fun launchConversationFromBackground(context: Context, conversationId: String) {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        // CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing MainActivity at
        // the top of its task instead of stacking a new one.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            // A blank id opens the app without the conversation extra.
            if (conversationId.isNotBlank()) {
                putExtra("open_conversation_id", conversationId)
            }
        }
        // A failure to launch is swallowed, and the overlay stays as it is.
        runCatching { context.startActivity(intent) }
    }

    private fun removeWindowImmediate() {
        // The fields are cleared before the removal call, so a failing removeViewImmediate still
        // leaves the controller able to attach a fresh window. windowManager is kept and
        // overwritten on the next attach.
        val view = composeView; val wm = windowManager
        composeView = null
        if (view != null && wm != null) runCatching { wm.removeViewImmediate(view) }
        // The owner is destroyed even when no view was attached, for example after a failed
        // addView.
        lifecycleOwner?.onDestroy(); lifecycleOwner = null
    }
}
