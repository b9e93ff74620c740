/*
 * Request body carrying the text of a new comment.
 */
package com.example.chatapp.network.dto

data class AddCommentReq(
    val content: String
)
