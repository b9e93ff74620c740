/*
 * Wraps a single required group_id identifying the group to clear.
 */
package com.example.chatapp.network.dto

data class ClearGroupReq(
    val group_id: String
)
