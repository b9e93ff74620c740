/*
 * Runs one login attempt through UserRepository, storing the returned user in currentUser and then
 * saving or clearing stored credentials according to rememberPassword. Results reach the caller
 * only through the callbacks: every path resets loading to false, then calls either onLoginSuccess
 * or setErrorMessage.
 */
package com.example.chatapp.ui.screens


import com.example.chatapp.data.currentUser
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository

internal suspend fun performLogin(
    onLoginSuccess: () -> Unit,
    account: String,
    password: String,
    loginType: String,
    rememberPassword: Boolean,
    setLoading: (Boolean) -> Unit,
    setErrorMessage: (String) -> Unit,
    setRemainingCount: (Int) -> Unit
) {
    try {
        // Only a loginType of exactly "id" passes true; every other value passes false.
        when (val result = UserRepository.login(account, password, loginType == "id")) {
            is Result.Success -> {
                currentUser.value = result.data
                if (rememberPassword) {
                    SessionManager.saveLoginCredentials(account, password, loginType)
                } else {
                    SessionManager.clearSavedLogin()
                }
                setLoading(false)
                onLoginSuccess()
            }
            is Result.Error -> {
                setLoading(false)
                setErrorMessage(result.message)
                // A missing remaining count is reported as -1.
                setRemainingCount(result.remaining ?: -1)
            }
        }
    } catch (e: Exception) {
        // A thrown exception leaves the remaining count unchanged.
        setLoading(false)
        setErrorMessage("登录异常，请重试: ${e.message ?: "未知错误"}")
    }
}
