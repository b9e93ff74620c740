package com.example.chatapp.network.dto

/**
 * 点赞/取消点赞结果 DTO
 */
data class LikeResultDTO(
    val is_liked: Boolean = false,
    val likes: Int = 0
)
