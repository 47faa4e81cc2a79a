/*
 * Posts the app's notifications on three channels: one ongoing task-progress notification under a
 * fixed id, high-importance alerts keyed by a caller string, and short-lived status notices. Every
 * notify method calls ensureChannels, returns silently when posting is not permitted, builds an
 * immutable PendingIntent to MainActivity, and wraps notify in runCatching so failures are
 * dropped. PendingIntent request codes and notification ids come from String.hashCode of keys, so
 * posting again with the same key replaces the earlier notification. cancelLiveTaskProgress
 * removes the progress notification.
 */
package dev.qualatia.companion.app.monitor

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import dev.qualatia.companion.app.MainActivity
import dev.qualatia.companion.app.R

object SystemNotifier {
  private const val CHANNEL_ALERTS = "qualatia_alerts_v2"
  private const val CHANNEL_STATUS = "qualatia_status"
  private const val CHANNEL_LIVE = "qualatia_live_activity"
  /**
   * A single fixed id means only one progress notification exists at a time; a state for another
   * conversation replaces the shown one.
   */
  private const val NOTIFICATION_ID_LIVE = 2001

  /**
   * Creating a channel whose id already exists does not reset importance or sound the user may
   * have changed, so calling this before every post is cheap.
   */
  fun ensureChannels(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    val alertChannel =
      NotificationChannel(
        CHANNEL_ALERTS,
        "Dimo 即时通知与审批提醒",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "会话完成、执行异常、新会话及权限审批横幅提醒"
        enableVibration(true)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }
    val liveChannel =
      NotificationChannel(
        CHANNEL_LIVE,
        "Dimo 灵动岛与实时任务进度",
        NotificationManager.IMPORTANCE_DEFAULT,
      ).apply {
        description = "实时同步 AI Agent 思考、代码开发、验证与完成进度"
        setShowBadge(false)
        enableVibration(false)
        // Together with disabled vibration, this keeps frequent progress updates silent.
        setSound(null, null)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }
    val statusChannel =
      NotificationChannel(
        CHANNEL_STATUS,
        "Dimo 状态通知",
        NotificationManager.IMPORTANCE_DEFAULT,
      ).apply {
        description = "电脑连接状态与系统提示"
      }
    manager.createNotificationChannel(alertChannel)
    manager.createNotificationChannel(liveChannel)
    manager.createNotificationChannel(statusChannel)
  }

  /**
   * From Android 13 the runtime permission decides; earlier versions have no such permission, so
   * the user's app-level switch is checked instead.
   */
  private fun canPostNotifications(context: Context): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    }
    return NotificationManagerCompat.from(context).areNotificationsEnabled()
  }

  fun notifyLiveTaskProgress(context: Context, state: TaskLiveActivityState) {
    ensureChannels(context)
    if (!canPostNotifications(context)) return
    val intent = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      putExtra("open_conversation_id", state.conversationId)
    }
    // The request code derives from the conversation id, so each conversation gets its own
    // PendingIntent, and FLAG_UPDATE_CURRENT only refreshes extras for the same conversation.
    val pendingIntent = PendingIntent.getActivity(
      context,
      "live:${state.conversationId}".hashCode(),
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // Worked values: progress 0.034 gives 3, raised to 8; 1.0 while not Completed gives 100,
    // lowered to 99; the Completed phase always shows 100.
    val progressPercent =
      if (state.phase == QualaTiaActivityPhase.Completed) 100 else (state.progress * 100).toInt().coerceIn(8, 99)
    // Plan counts win over the step count. For example, completed 2 and total 5 produce the plan
    // suffix "2/5". With neither count set, the suffix is empty.
    val dimStats = if (state.total > 0) {
      " · 计划 ${state.completed}/${state.total}"
    } else if (state.stepCount > 0) {
      " · 已推进 ${state.stepCount} 步"
    } else ""

    // Extras read by system live-activity / focus surfaces for a compact progress display.
    val extras = Bundle().apply {
      putBoolean("android.substitutableNotification", true)
      putString("android.shortCriticalText", "${state.phase.shortLabel} $progressPercent%")
      putInt("mibundle.notification.focus.progress", progressPercent)
      putString("mibundle.notification.focus.ticker", "${state.stageTitle} $progressPercent%")
    }

    // setOnlyAlertOnce keeps repeated updates under the same id from re-alerting. The chronometer
    // counts up from startedAtMs only while running.
    val builder = NotificationCompat.Builder(context, CHANNEL_LIVE)
      .setSmallIcon(R.mipmap.ic_launcher_round)
      .setSubText("${state.projectName} · $progressPercent%")
      .setContentTitle("${state.stageTitle} · ${state.conversationTitle}")
      .setContentText(state.stageSubtitle + dimStats)
      .setStyle(
        NotificationCompat.BigTextStyle().setBigContentTitle(
          "${state.projectName} · ${state.stageTitle} ($progressPercent%)",
        ).bigText(state.stageSubtitle + "\n会话：${state.conversationTitle}$dimStats"),
      )
      .setOngoing(state.isRunning)
      .setOnlyAlertOnce(true)
      .setUsesChronometer(state.isRunning)
      .setWhen(state.startedAtMs)
      .setShowWhen(true)
      .setProgress(100, progressPercent, false)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(pendingIntent)
      .addExtras(extras)
      .addAction(0, "进入会话", pendingIntent)

    // Once not running, the notification is no longer ongoing, cancels on tap and disappears after
    // 25 s.
    if (!state.isRunning) {
      builder.setAutoCancel(true).setTimeoutAfter(25_000L)
    }

    runCatching {
      NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_LIVE, builder.build())
    }
  }

  fun cancelLiveTaskProgress(context: Context) {
    runCatching {
      NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID_LIVE)
    }
  }

  fun notifyAlert(
    context: Context,
    notificationKey: String,
    title: String,
    body: String,
    conversationId: String? = null,
    actions: List<SystemNotificationAction> = emptyList(),
  ) {
    ensureChannels(context)
    if (!canPostNotifications(context)) return
    val intent = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      if (!conversationId.isNullOrBlank()) {
        putExtra("open_conversation_id", conversationId)
      }
    }
    // The same notificationKey always maps to the same request code, so a repeat alert updates
    // this PendingIntent rather than adding another.
    val pendingIntent = PendingIntent.getActivity(
      context,
      notificationKey.hashCode(),
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val builder =
      NotificationCompat.Builder(context, CHANNEL_ALERTS)
        .setSmallIcon(R.mipmap.ic_launcher_round)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setAutoCancel(true)
        .setTimeoutAfter(25_000L)
        .setContentIntent(pendingIntent)
    // At most three buttons are added. Each gets its own request code from
    // "$notificationKey:act:$index" because PendingIntent matching ignores extras. With one shared
    // code, FLAG_UPDATE_CURRENT would make every button carry the last button's extras.
    actions.take(3).forEachIndexed { index, action ->
      val actionIntent =
        Intent(context, MainActivity::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
          putExtra("qualatia_notif_action", action.actionKind)
          putExtra("qualatia_notif_conv_id", action.conversationId)
          putExtra("qualatia_notif_target_id", action.targetId)
          putExtra("qualatia_notif_option_id", action.optionId)
          // The extra carries the same id the alert is posted under below.
          putExtra("qualatia_notif_id", notificationKey.hashCode())
        }
      val actionPendingIntent = PendingIntent.getActivity(
        context,
        "$notificationKey:act:$index".hashCode(),
        actionIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      builder.addAction(0, action.label, actionPendingIntent)
    }
    // The generic open button is a fallback, added only when no custom actions were given and a
    // conversation id exists.
    if (actions.isEmpty() && !conversationId.isNullOrBlank()) {
      builder.addAction(0, "打开会话", pendingIntent)
    }
    runCatching {
      // The id is the key's hash, so a new alert with the same key replaces the previous one.
      NotificationManagerCompat.from(context).notify(
        notificationKey.hashCode(),
        builder.build(),
      )
    }
  }

  fun notifyStatus(context: Context, title: String, body: String) {
    ensureChannels(context)
    if (!canPostNotifications(context)) return
    val intent = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // The request code is the title's hash, so status notices with equal titles share one
    // PendingIntent.
    val pendingIntent = PendingIntent.getActivity(
      context,
      title.hashCode(),
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val notification =
      NotificationCompat.Builder(context, CHANNEL_STATUS)
        .setSmallIcon(R.mipmap.ic_launcher_round)
        .setContentTitle(title)
        .setContentText(body)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true)
        .setTimeoutAfter(4_000L)
        .setContentIntent(pendingIntent)
        .build()
    runCatching {
      NotificationManagerCompat.from(context).notify(
        "status:$title".hashCode(),
        notification,
      )
    }
  }
}
