/*
 * Signs in with either a user ID or a phone number, sending the device brand and model alongside
 * the credentials. On success it stores the token and basic profile, then the converted domain
 * user, in SessionManager before returning that user; failure paths return Error and make no
 * SessionManager calls.
 */
package com.example.chatapp.network

import android.os.Build
import com.example.chatapp.data.User
import com.example.chatapp.network.dto.LoginRequest

/**
 * 登录（手机号或用户ID）
 */
internal class LoginCall(
    private val isIdLogin: Boolean,
    private val account: String,
    private val password: String
) {

    suspend operator fun invoke(): Result<User> {
        return try {
            // isIdLogin decides which one field of LoginRequest carries the account; the other
            // field is not set here.
            val request = if (isIdLogin) {
                LoginRequest(
                    id = account,
                    password = password
                )
            } else {
                LoginRequest(
                    phone = account,
                    password = password
                )
            }
            val deviceBrand = Build.BRAND ?: ""
            val deviceModel = Build.MODEL ?: ""
            val response = UserRepository.api.login(request, deviceBrand, deviceModel)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    SessionManager.saveLoginInfo(
                        data.token,
                        data.user.id,
                        data.user.phone,
                        data.user.name,
                        data.user.avatar
                    )
                    val user = UserRepository.toDomain(data.user)
                    SessionManager.saveUserInfo(user)
                    Result.Success(user)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "登录失败")
                }
            } else {
                val errorBody = response.errorBody()?.string()
                // The error body is read once into a local so parseError and parseRemaining both
                // see the same text; the phone-or-password message is only the fallback when
                // parsing yields null.
                Result.Error(UserRepository.parseError(errorBody) ?: "手机号或密码错误", UserRepository.parseRemaining(errorBody))
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}
