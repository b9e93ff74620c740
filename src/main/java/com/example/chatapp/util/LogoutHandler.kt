/*
 * Ends the local session on a forced logout by clearing the session and stopping the heartbeat
 * service. The message toast is posted to the main looper, so this can be called from any thread.
 */
package com.example.chatapp.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.example.chatapp.network.SessionManager
import com.example.chatapp.service.HeartbeatService

/**
 * 被服务器强制下线（心跳返回 401/403）：清除登录信息、停止心跳服务并提示原因
 */
object LogoutHandler {

    fun handleForceLogout(context: Context, reason: String, message: String) {
        Log.w("LogoutHandler", "强制下线: $reason, $message")
        // 记住的登录凭据由 SessionManager.clear 保留
        SessionManager.clear()
        HeartbeatService.stop(context)
        // 心跳在 IO 线程回调，提示要回到主线程
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
