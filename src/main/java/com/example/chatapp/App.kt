package com.example.chatapp

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.example.chatapp.network.SessionManager
import com.example.chatapp.notification.NotificationHelper
import com.example.chatapp.service.HeartbeatService
import com.example.chatapp.service.MessagePollingService
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 应用程序入口
 */
class App : Application(), ImageLoaderFactory {
    
    // 待处理的 Intent 信息
    data class IntentInfo(
        val action: String? = null,
        val args: Map<String, String> = emptyMap()
    )
    
    /**
     * Assigning a new IntentInfo replaces the previous one, and collectors see only the latest.
     * Because IntentInfo is a data class, a value equal to the current one is not emitted again.
     */
    private val _pendingIntent = MutableStateFlow<IntentInfo>(IntentInfo())
    val pendingIntent: StateFlow<IntentInfo> = _pendingIntent
    
    // 可见 Activity 计数（用于检测应用前台/后台状态）
    private var activityCount = 0
    /**
     * Main-thread handler used to defer the foreground sync until after the current
     * onActivityStarted callback has returned.
     */
    private val handler = Handler(Looper.getMainLooper())
    var isAppInForeground = false
        private set
    
    // 获取 pending Intent 中保存的额外信息
    val pendingIntentExtras: Map<String, String> get() = _pendingIntent.value.args
    
    // 更新 pending Intent
    fun updatePendingIntent(action: String?, extras: Map<String, String>) {
        _pendingIntent.value = IntentInfo(action, extras)
    }
    
    override fun onCreate() {
        super.onCreate()
        
        // 全局保存 Application 实例
        instance = this
        
        // 初始化会话管理器
        SessionManager.init(this)
        
        // 初始化通知渠道
        try {
            // If creating either channel throws, startup still continues without the channels.
            NotificationHelper.createNotificationChannel(this)
            
            // 创建后台消息服务通知渠道
            val serviceChannel = NotificationChannel(
                "chatapp_service",
                "消息服务",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                // Re-creating a channel with an existing id does not change its importance. Later
                // edits to these settings do not reach existing installs.
                description = "后台消息服务"
                setShowBadge(false)
                enableLights(false)
                setSound(null, null)
            }
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(serviceChannel)
        } catch (e: Exception) {
            Log.e("App", "通知渠道创建失败", e)
        }
        
        // 设置全局异常处理器
        setupCrashHandler()
        
        // 应用退到后台时启动后台服务
        try {
            // activityCount counts activities that have started but not yet stopped. Going from 0
            // to 1 means the app came to the foreground, and dropping to 0 means it went to the
            // background.
            registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {
                    activityCount++
                    isAppInForeground = true
                    // 进入前台时立即同步一次数据
                    if (activityCount == 1) {
                        // Only the first visible activity triggers the sync, so switching between
                        // activities does not sync again. Sync failures are swallowed.
                        handler.post {
                            try {
                                MessagePollingService.syncOnce(this@App)
                            } catch (_: Exception) {/* ignore */}
                        }
                    }
                }
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {
                    activityCount--
                    if (activityCount <= 0) {
                        // Clamping keeps the count from going negative, so the next start still
                        // reads as 1 and triggers a sync.
                        activityCount = 0
                        isAppInForeground = false
                        // 应用退后台时，如果已登录则启动后台服务（轮询+心跳）
                        if (SessionManager.isLoggedIn()) {
                            // Services run only while logged in. Both start methods already catch
                            // and log their own errors.
                            try {
                                startMessageService()
                                startHeartbeatService()
                            } catch (_: Exception) {/* ignore */}
                        }
                    }
                }
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
        } catch (e: Exception) {
            Log.e("App", "Activity生命周期回调注册失败", e)
        }
    }
    
    /**
     * 启动消息轮询服务
     */
    fun startMessageService() {
        try {
            MessagePollingService.startService(this)
        } catch (e: Exception) {
            Log.e("App", "启动消息服务失败", e)
        }
    }
    
    /**
     * 检查通知权限是否已开启
     */
    fun checkAndRequestNotificationPermission(): Boolean {
        return NotificationHelper.areNotificationsEnabled(this)
    }
    
    /**
     * 打开通知设置页面
     */
    fun openNotificationSettings() {
        NotificationHelper.openNotificationSettings(this)
    }
    
    /**
     * 停止消息轮询服务
     */
    fun stopMessageService() {
        try {
            MessagePollingService.stopService(this)
        } catch (e: Exception) {
            Log.e("App", "停止消息服务失败", e)
        }
    }
    
    /**
     * 启动心跳服务
     */
    fun startHeartbeatService() {
        try {
            HeartbeatService.start(this)
        } catch (e: Exception) {
            Log.e("App", "启动心跳服务失败", e)
        }
    }
    
    fun stopHeartbeatService() {
        try {
            HeartbeatService.stop(this)
        } catch (e: Exception) {
            Log.e("App", "停止心跳服务失败", e)
        }
    }
    
    /**
     * Coil calls this lazily, once, to build its singleton loader.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .build()
    }
    
    /**
     * 设置全局异常处理器
     * 捕获未处理的异常并写入日志文件，再交给默认处理器
     */
    private fun setupCrashHandler() {
        // Capture the previous handler before replacing it. Passing the throwable on keeps the
        // normal crash behaviour instead of leaving the process alive.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // 写入崩溃日志到文件
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    .format(Date())
                val crashLog = File(filesDir, "crash_log.txt")
                // Append mode means entries from every crash accumulate in the same file.
                FileWriter(crashLog, true).use { writer ->
                    writer.write("══════════════════════════════════\n")
                    writer.write("时间: $timestamp\n")
                    writer.write("线程: ${thread.name}\n")
                    writer.write("异常: ${throwable.javaClass.name}\n")
                    writer.write("消息: ${throwable.message}\n")
                    writer.write("堆栈:\n")
                    // Only the top-level frames are written. Causes are not walked.
                    for (element in throwable.stackTrace) {
                        writer.write("  at $element\n")
                    }
                    writer.write("\n\n")
                }
            } catch (ignored: Exception) {
                // 忽略日志写入失败
            }
            // 交给默认处理器处理
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
    
    companion object {
        /**
         * Set in onCreate. Reading it before then throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App
            private set
    }
}
