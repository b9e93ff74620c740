package com.example.chatapp.network.dto

/**
 * 评论列表响应 DTO
 */
data class MyCommentListResponse(val list: List<MyCommentDTO> = emptyList(), val total: Int = 0)
