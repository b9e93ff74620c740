package com.example.chatapp.network.dto

/**
 * 登录成功后服务器返回的数据结构。
 */
data class LoginResponse(
    val token: String = "",
    val user: UserDTO = UserDTO()
)
