package com.example.chatapp.network.dto

/**
 * 通用列表结果包装 DTO（缺省为空列表）。
 */
data class ListResultDTO<T>(
    val list: List<T> = emptyList()
)
