package com.example.chatapp.network.dto

/**
 * 通用API响应包装类
 */
data class ApiResponse<T>(
    val code: Int = 0,
    val message: String = "",
    val data: T? = null,
    val error: String? = null
)
