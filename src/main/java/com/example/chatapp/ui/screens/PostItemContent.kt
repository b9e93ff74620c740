/*
 * Renders the post at a list index as a CommunityPostItem and forwards clicks to onPostClick with
 * that post; liking does nothing here because onLike is the no-op EmptyAction.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.chatapp.network.dto.PostDTO

internal class PostItemContent(
    private val items: List<PostDTO>,
    private val commentOverrides: Map<String, Int>,
    private val likeOverrides: Map<String, Pair<Boolean, Int>>,
    private val shareOverrides: Map<String, Int>,
    private val onPostClick: (PostDTO) -> Unit,
) {
    // Local overrides take precedence over the counts delivered with the post
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val post = items[index]
        // A like override holds the liked flag and the count together, so one entry replaces both;
        // an entry (true, 5) shows the post as liked with 5 likes, whatever post.likes says.
        CommunityPostItem(
            post = post,
            comments = commentOverrides[post.id] ?: post.comments,
            likes = likeOverrides[post.id]?.second ?: post.likes,
            isLiked = likeOverrides[post.id]?.first ?: post.is_liked,
            shares = shareOverrides[post.id] ?: post.shares,
            onClick = { onPostClick(post) },
            onLike = EmptyAction,
        )
    }
}
