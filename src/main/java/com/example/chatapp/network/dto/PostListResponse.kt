package com.example.chatapp.network.dto

/** 帖子列表响应 */
data class PostListResponse(
    val list: List<PostDTO> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val size: Int = 20
)
