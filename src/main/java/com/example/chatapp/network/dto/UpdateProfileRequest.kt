package com.example.chatapp.network.dto

// 更新资料请求
data class UpdateProfileRequest(
    val name: String? = null,
    val avatar: String? = null,
    val signature: String? = null,
    val age: Int? = null,
    val gender: String? = null,
    val region: String? = null)
