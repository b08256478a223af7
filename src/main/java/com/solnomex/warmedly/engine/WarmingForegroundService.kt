/*
 * Keeps a running warming session in the foreground with an ongoing notification. ThermalController
 * calls startOrUpdate on start, pause, resume and mode change, and stop on every stop; each start
 * command rebuilds the notification from ThermalController's current snapshot.
 */
package com.solnomex.warmedly.engine

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.solnomex.warmedly.R

/**
 * Foreground service that shows the session's state while warming runs.
 */
class WarmingForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Warming session")
                .build()
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val snap = ThermalController.state.value
        val title = when (snap.state) {
            WarmingState.HOLDING -> "Holding warmth"
            WarmingState.PAUSED -> "Warming paused"
            WarmingState.SAFETY_HOLD -> "Safety hold • Cooling"
            else -> "Warming up"
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_flame_notif)
            .setContentTitle(title)
            .setContentText("${snap.mode.displayName}: ${snap.formatTemp()} toward ${snap.formatTemp(snap.targetTempC)}")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "warming_session"
        private const val NOTIFICATION_ID = 1

        fun startOrUpdate(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, WarmingForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WarmingForegroundService::class.java))
        }
    }
}
