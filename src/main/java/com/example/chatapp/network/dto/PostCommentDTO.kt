package com.example.chatapp.network.dto

/** 评论实体（含评论者的用户信息） */
data class PostCommentDTO(
    val id: String = "",
    val post_id: String = "",
    val user_id: String = "",
    val user_name: String = "",
    val user_avatar: String = "",
    val user_gender: String = "",
    val user_age: Int = 0,
    val user_region: String = "",
    val content: String = "",
    val publish_time: String = ""
)
