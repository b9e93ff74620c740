/*
 * Pairs a comment's text with its author User and a publish time kept as a string.
 */
package com.example.chatapp.data

data class PostComment(
    val id: String,
    val user: User,
    val content: String,
    val publishTime: String
)
