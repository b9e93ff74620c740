package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.example.chatapp.data.currentUser
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository

/**
 * Every outcome, including a thrown exception, clears the loading state; only the Error branch
 * updates the remaining count.
 */
private suspend fun performLogin(
    account: MutableState<String>,
    password: MutableState<String>,
    loginType: MutableState<String>,
    rememberPassword: MutableState<Boolean>,
    onLoginSuccess: () -> Unit,
    setLoading: (Boolean) -> Unit,
    setErrorMessage: (String?) -> Unit,
    setRemainingCount: (Int?) -> Unit
) {
    try {
        // The ID flag is true only when loginType is exactly "id"; any other value logs in by
        // account.
        when (val result = UserRepository.login(account.value, password.value, loginType.value == "id")) {
            is Result.Success -> {
                currentUser.value = result.data
                // Credentials are read again after the login call returns
                if (rememberPassword.value) {
                    SessionManager.saveLoginCredentials(account.value, password.value, loginType.value)
                } else {
                    SessionManager.clearSavedLogin()
                }
                setLoading(false)
                onLoginSuccess()
            }
            is Result.Error -> {
                setLoading(false)
                setErrorMessage(result.message)
                setRemainingCount(result.remaining)
            }
        }
    } catch (e: Exception) {
        setLoading(false)
        // A fixed fallback text is shown when the exception has no message.
        setErrorMessage("登录异常，请重试: ${e.message ?: "未知错误"}")
    }
}
