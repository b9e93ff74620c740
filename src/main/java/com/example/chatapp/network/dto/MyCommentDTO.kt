package com.example.chatapp.network.dto

/**
 * 我的评论 DTO
 */
data class MyCommentDTO(
    val id: String = "",
    val post_id: String = "",
    val content: String = "",
    val publish_time: String = "",
    val post_content: String = "",
    val post_exists: Boolean = true
)
