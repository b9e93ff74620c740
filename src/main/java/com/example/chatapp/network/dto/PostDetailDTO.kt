package com.example.chatapp.network.dto

/** 帖子详情 */
data class PostDetailDTO(
    val id: String = "",
    val user_id: String = "",
    val user_name: String = "",
    val user_avatar: String = "",
    val user_gender: String = "",
    val user_age: Int = 0,
    val content: String = "",
    val images: List<String> = emptyList(),
    val location: String = "",
    val publish_time: String = "",
    val likes: Int = 0,
    val comments: Int = 0,
    val shares: Int = 0,
    val is_liked: Boolean = false,
    val comment_list: List<PostCommentDTO>? = null
)
