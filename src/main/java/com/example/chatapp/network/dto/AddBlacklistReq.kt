package com.example.chatapp.network.dto

/**
 * 添加黑名单请求体
 */
data class AddBlacklistReq(
    val black_user_id: String
)
