/*
 * Runs a foreground service that keeps an ongoing, low-importance notification up and periodically
 * asks AppUpdateManager for an update check. onCreate creates the notification channel, then
 * promotes the service with startForeground, then starts a self-repeating poll on the main looper.
 * onDestroy stops that poll chain and detaches SystemIslandOverlayController. The companion start
 * and stop helpers wrap the platform calls in runCatching, so callers get no signal when either
 * fails.
 */
package dev.qualatia.companion.app.monitor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import dev.qualatia.companion.app.MainActivity
import dev.qualatia.companion.app.R
import dev.qualatia.companion.app.update.AppUpdateManager

class CompanionMonitorService : Service() {
  private val updatePollHandler = Handler(Looper.getMainLooper())
  /**
   * The runnable re-posts itself after each run, so one post from onCreate gives a chain: the
   * first check at 60 s, then one every 15 × 60,000 = 900,000 ms until removeCallbacks runs.
   */
  private val updatePollRunnable = object : Runnable {
    override fun run() {
      AppUpdateManager.getInstance(this@CompanionMonitorService).checkIfDue(true)
      updatePollHandler.postDelayed(this, 15 * 60_000L)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    val nm = getSystemService(NotificationManager::class.java)
    val mChannel = NotificationChannel(
      "qualatia-monitor",
      "Dimo 后台实时同步",
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "保持后台连接以驱动系统灵动岛与即时通知"
      setShowBadge(false)
    }
    // The channel must exist before startForeground posts on it; if the NotificationManager is
    // null, creation is skipped.
    nm?.createNotificationChannel(mChannel)

    val intent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    val pendingIntent = PendingIntent.getActivity(
      this,
      0,
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    val notification = NotificationCompat.Builder(this, "qualatia-monitor")
      .setContentTitle("Dimo 后台守护中")
      .setContentText("正在实时同步 AI 任务进度与通知")
      .setSmallIcon(R.mipmap.ic_launcher_round)
      .setOngoing(true)
      .setSilent(true)
      .setContentIntent(pendingIntent)
      .build()

    // A service started with startForegroundService must call startForeground soon, or the system
    // stops it.
    startForeground(1, notification)
    updatePollHandler.postDelayed(updatePollRunnable, 60_000L)
  }

  override fun onDestroy() {
    // Removing the callback ends the self-rescheduling chain; without it the handler would keep
    // running checks against a destroyed service.
    updatePollHandler.removeCallbacks(updatePollRunnable)
    SystemIslandOverlayController.detach()
    super.onDestroy()
  }

  companion object {
    fun start(context: Context) {
      // Any exception from starting the service, for example a background-start restriction, is
      // swallowed here.
      runCatching {
        ContextCompat.startForegroundService(context, Intent(context, CompanionMonitorService::class.java))
      }
    }

    fun stop(context: Context) {
      runCatching {
        context.stopService(Intent(context, CompanionMonitorService::class.java))
      }
    }
  }
}
