/*
 * Runs as a foreground service with a low-priority ongoing notification, so the heartbeat can keep
 * running while the app is in the background. onCreate() sets up the channel and notification,
 * calls startForeground, gets the HeartbeatManager singleton and registers a NetworkCallback built
 * from it. onStartCommand() starts the heartbeat only when SessionManager holds a token.
 * onDestroy() stops the heartbeat and unregisters the callback, and removing the app task stops
 * the service.
 */
package com.example.chatapp.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.chatapp.R
import com.example.chatapp.network.SessionManager

/**
 * 心跳前台服务
 * 通过前台通知保持应用存活
 */
class HeartbeatService : Service() {

    companion object {
        private const val TAG = "HeartbeatService"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "heartbeat_channel"

        /**
         * Android expects a service started this way to call startForeground promptly, which
         * onCreate() does; failures are logged and not rethrown, so callers never see them.
         */
        fun start(context: Context) {
            val serviceIntent = Intent(context, HeartbeatService::class.java)
            try {
                context.startForegroundService(serviceIntent)
                Log.d(TAG, "使用 startForegroundService 启动心跳服务")
            } catch (e: Exception) {
                Log.e(TAG, "startForegroundService 失败", e)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, HeartbeatService::class.java))
        }
    }

    private lateinit var heartbeatManager: HeartbeatManager
    private var networkCallback: NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "心跳服务创建")
        createNotificationChannel()
        // The fallback builds the same notification, so startForeground still receives one if the
        // first build throws.
        val notification = try {
            createNotification()
        } catch (e: Exception) {
            // 通知创建失败也要调用 startForeground
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("知遇相逢")
                .setContentText("保持在线")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        }
        // A failing startForeground is only logged, and the manager and network callback are still
        // set up afterwards.
        try {
            startForeground(NOTIFICATION_ID, notification)
            Log.d(TAG, "startForeground 成功")
        } catch (e: Exception) {
            Log.e(TAG, "startForeground 失败", e)
        }
        // Must be assigned before setupNetworkCallback(), which passes it to NetworkCallback, and
        // before onStartCommand() and onDestroy() use it.
        heartbeatManager = HeartbeatManager.getInstance(this)
        setupNetworkCallback()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "心跳服务启动")
        // 检查用户是否已登录
        val token = SessionManager.token
        // Without a token the service ends itself and asks not to be recreated; with one,
        // START_STICKY lets the system restart it after the process is killed, which runs this
        // check again.
        if (token.isNullOrEmpty()) {
            Log.d(TAG, "用户未登录，停止心跳服务")
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands do no harm, because start() returns early while the heartbeat is
        // already running.
        heartbeatManager.start()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "心跳服务销毁")
        // The shared manager outlives the service, so it is stopped explicitly to end the
        // heartbeat together with the service.
        heartbeatManager.stop()
        networkCallback?.let {
            try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                it.unregister(cm)
            } catch (e: Exception) {
                Log.w(TAG, "注销网络回调失败: ${e.message}")
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d(TAG, "任务被移除")
        // Stopping here leads to onDestroy(), which stops the heartbeat when the app's task is
        // swiped away.
        stopSelf()
    }

    private fun setupNetworkCallback() {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A failure is only logged; onDestroy() unregisters only when networkCallback was
            // assigned.
            networkCallback = NetworkCallback(heartbeatManager)
            networkCallback?.register(cm)
            Log.d(TAG, "网络回调设置完成")
        } catch (e: Exception) {
            Log.e(TAG, "设置网络回调失败: ${e.message}")
        }
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the notification silent and setShowBadge(false) hides the app-icon
        // badge; creating a channel whose ID already exists makes no duplicate.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "心跳服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "保持应用在线状态"
            setShowBadge(false)
        }
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("知遇相逢")
            .setContentText("保持在线")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
