/*
 * Describes one post by a user; location defaults to empty, likes and comments to zero, and the
 * post starts unliked.
 */
package com.example.chatapp.data

data class CommunityPost(
    val id: String,
    val user: User,
    val content: String,
    val location: String = "",
    val publishTime: String,
    val likes: Int = 0,
    val comments: Int = 0,
    val isLiked: Boolean = false
)
