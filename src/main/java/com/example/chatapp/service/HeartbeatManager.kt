/*
 * Keeps a heartbeat request going every 30 seconds while a session token exists, as a single
 * shared instance. start() schedules the first send on a main-thread Handler, and
 * heartbeatRunnable then re-posts itself at each interval. Each send runs in an IO coroutine scope
 * that stop() cancels and start() recreates. Each successful send stores a timestamp in
 * SharedPreferences, so a later start can delay its first send instead of sending at once. A 401
 * or 403 ends the cycle and passes the error to the LogoutListener, while onNetworkRestored()
 * restarts the cycle with an immediate send.
 */
package com.example.chatapp.service

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 心跳管理器（单例）
 * 管理心跳任务的生命周期、Handler、Token 失效回调
 * 心跳间隔：30秒
 */
class HeartbeatManager(private val context: Context) {

    companion object {
        private const val TAG = "HeartbeatManager"
        private const val HEARTBEAT_INTERVAL = 30_000L
        private const val LAST_SUCCESS_KEY = "last_success_time"
        private const val NETWORK_RESTORE_DEBOUNCE = 5_000L
        private const val PREFS_NAME = "heartbeat_prefs"

        @Volatile
        private var instance: HeartbeatManager? = null

        fun getInstance(context: Context): HeartbeatManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside synchronized stops two threads from each creating one;
            // only the application context is kept, so no Activity or Service is held.
            return instance ?: synchronized(this) {
                instance ?: HeartbeatManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var isRunning = false
        private set
    private var logoutListener: LogoutListener? = null
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private var lastNetworkRestoreTime = 0L

    /**
     * Each run sends one heartbeat and re-posts itself, which forms the 30-second chain; once
     * stop() clears isRunning, a run already dequeued neither sends nor re-posts.
     */
    private val heartbeatRunnable: Runnable = object : Runnable {
        override fun run() {
            if (isRunning) {
                sendHeartbeat()
                handler.postDelayed(this, HEARTBEAT_INTERVAL)
            }
        }
    }

    fun interface LogoutListener {
        fun onTokenExpired(reason: String, message: String)
    }

    fun setLogoutListener(listener: LogoutListener?) { logoutListener = listener }

    @Synchronized
    fun start() {
        if (isRunning) return
        isRunning = true
        // A fresh scope is needed because stop() cancels the previous one, and a cancelled scope
        // launches no new coroutines.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        
        // 如果 60 秒内有过成功心跳，按剩余间隔（至少 5 秒）延迟发送；否则立即发送
        val lastSuccess = prefs.getLong(LAST_SUCCESS_KEY, 0)
        val now = System.currentTimeMillis()
        val timeSinceLast = now - lastSuccess
        // Example: a success 12,000 ms ago gives a first send after 18,000 ms; one 45,000 ms ago
        // gives -15,000, which is raised to 5,000 ms; one 70,000 ms ago, or no stored value, sends
        // at once.
        if (lastSuccess != 0L && timeSinceLast <= 60_000) {
            // 仍有效，按剩余间隔延迟发送
            handler.postDelayed(heartbeatRunnable, (HEARTBEAT_INTERVAL - timeSinceLast).coerceAtLeast(5000))
        } else {
            // 从未或已过期，立即发送
            handler.post {
                sendHeartbeat()
                handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL)
            }
        }
        Log.d(TAG, "心跳已启动")
    }

    @Synchronized
    fun stop() {
        isRunning = false
        // Clears every pending post on this handler, both the self-rescheduling runnable and any
        // queued first-send lambda, so nothing is sent after stopping.
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
        Log.d(TAG, "心跳已停止")
    }

    private fun sendHeartbeat() {
        // Runs off the main thread; a missing token skips only this request and leaves the
        // schedule running, so sending resumes once a token appears.
        scope.launch {
            try {
                val token = SessionManager.token
                if (token.isNullOrEmpty()) {
                    Log.d(TAG, "无Token，跳过心跳")
                    return@launch
                }
                val response = ApiClient.apiService.heartbeat()
                if (response.isSuccessful) {
                    prefs.edit().putLong(LAST_SUCCESS_KEY, System.currentTimeMillis()).apply()
                    Log.d(TAG, "心跳成功")
                } else if (response.code() == 401 || response.code() == 403) {
                    Log.w(TAG, "Token失效，停止心跳")
                    // stop() cancels the scope this coroutine runs in, but nothing below suspends,
                    // so the error body is still read and the listener is still called, on the IO
                    // dispatcher rather than the main thread.
                    stop()
                    // The status code becomes the reason, and the parsed server message becomes
                    // the message, with a default text when parsing yields null.
                    val message = UserRepository.parseError(response.errorBody()?.string()) ?: "登录已过期，请重新登录"
                    logoutListener?.onTokenExpired(response.code().toString(), message)
                } else {
                    // Other status codes are only logged, and the chain retries at the next
                    // interval.
                    Log.w(TAG, "心跳失败: ${response.code()}")
                }
            } catch (e: Exception) {
                // Exceptions are also only logged, so one failed request never ends the cycle.
                Log.w(TAG, "心跳异常: ${e.message}")
            }
        }
    }

    fun onNetworkRestored() {
        if (!isRunning) return
        val now = System.currentTimeMillis()
        // Debounce example: restores at 10,000 and 13,000 ms skip the second, since 3,000 < 5,000;
        // the stored time moves only on calls that pass, and its initial 0 lets the first call
        // through.
        if (now - lastNetworkRestoreTime < NETWORK_RESTORE_DEBOUNCE) {
            Log.d(TAG, "网络恢复防抖，跳过")
            return
        }
        lastNetworkRestoreTime = now
        // Dropping the pending runnable before posting restarts the 30-second chain from now,
        // instead of running a second chain alongside the old one.
        handler.removeCallbacksAndMessages(null)
        handler.post {
            sendHeartbeat()
            handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL)
        }
        Log.d(TAG, "网络恢复，立即发送心跳")
    }
}
