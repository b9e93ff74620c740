/*
 * Carries one page of AdminUserDTO entries; with no arguments it is an empty page 1 of size 20.
 */
package com.example.chatapp.network.dto

data class AdminUserListResponse(
    val list: List<AdminUserDTO> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val size: Int = 20
)
