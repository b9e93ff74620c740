/*
 * Carries a recalled message's id, type, content and recall time, all as strings.
 */
package com.example.chatapp.network.dto

data class RecallMessageResponse(
    val message_id: String = "",
    val type: String = "",
    val recalled_content: String = "",
    val recalled_at: String = ""
)
