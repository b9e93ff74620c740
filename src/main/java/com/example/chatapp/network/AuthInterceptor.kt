/*
 * Adds a Bearer token from SessionManager to each request when one is set. On any 401 response it
 * clears the session and runs the callback registered with setOnTokenInvalid, and it returns the
 * response unchanged either way.
 */
package com.example.chatapp.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 给请求加上登录 Token；服务器返回 401 时清除登录信息并通知 token 失效
 */
object AuthInterceptor : Interceptor {

    private var onTokenInvalid: (() -> Unit)? = null

    fun setOnTokenInvalid(callback: () -> Unit) {
        onTokenInvalid = callback
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = SessionManager.token
        val request = if (token.isNullOrEmpty()) chain.request()
        else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        val response = chain.proceed(request)
        if (response.code == 401) {
            // 失效的登录信息不再保留（记住的登录凭据除外）
            SessionManager.clear()
            onTokenInvalid?.invoke()
        }
        return response
    }
}
