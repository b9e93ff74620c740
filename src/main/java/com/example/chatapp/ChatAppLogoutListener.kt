package com.example.chatapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.chatapp.service.HeartbeatManager

/**
 * HeartbeatManager 的登出通知实现，用于 token 过期时自动登出（回到登录页，已登录的导航栈清回首页）
 */
class ChatAppLogoutListener(
    private val navController: NavHostController,
    private val context: Context,
    private val isLoggedIn: MutableState<Boolean>
) : HeartbeatManager.LogoutListener {

    override fun onTokenExpired(reason: String, message: String) {
        isLoggedIn.value = false
        navController.navigate("home") {
            popUpTo(0) { inclusive = true }
        }
        Toast.makeText(context, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
    }
}
