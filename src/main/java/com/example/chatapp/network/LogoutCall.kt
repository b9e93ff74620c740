/*
 * Ends the session by calling the logout endpoint, then clears SessionManager and reports success
 * whether or not the request threw.
 */
package com.example.chatapp.network

internal class LogoutCall {

    suspend operator fun invoke(): Result.Success<Unit> {
        return try {
            UserRepository.api.logout()  // 调后端接口，失败不影响本地清除
            SessionManager.clear()
            Result.Success(Unit)
        } catch (e: Exception) {
            SessionManager.clear()
            Result.Success(Unit)
        }
    }
}
