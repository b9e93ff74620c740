/*
 * Renders the post at index i through MyPostItem, preferring local comment, like and share
 * overrides to the server counts, and deletes the post through UserRepository, reloading the list
 * only after the delete succeeds.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.PostDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.MyPostItemContent(
    i: Int,
    items: List<PostDTO>,
    commentOverrides: MutableMap<String, Int>,
    likeOverrides: MutableMap<String, Pair<Boolean, Int>>,
    shareOverrides: MutableMap<String, Int>,
    onPostClick: (String) -> Unit,
    scope: CoroutineScope,
    pageSize: Int,
    loading: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    myPosts: MutableState<List<PostDTO>>
) {
    val post = items[i]
    // Locally overridden counters take precedence over the values from the server.
    val commentCount = commentOverrides[post.id] ?: post.comments
    // The like override pair holds the liked flag and then the count, and both are applied
    // together: an override of (true, 11) shows 11 likes as liked even when the post says (false,
    // 10).
    val likeOverride = likeOverrides[post.id]
    val likes = if (likeOverride != null) likeOverride.second else post.likes
    val isLiked = if (likeOverride != null) likeOverride.first else post.is_liked
    val shareCount = shareOverrides[post.id] ?: post.shares
    MyPostItem(
        post,
        commentCount,
        likes,
        isLiked,
        shareCount,
        { onPostClick(post.id) },
        {
            // Deletion runs in the passed scope, and a failed result leaves the list untouched.
            scope.launch {
                if (UserRepository.deletePost(post.id) is Result.Success) {
                    refreshPosts(scope, pageSize, loading, currentPage, hasMore, myPosts)
                }
            }
        }
    )
}
