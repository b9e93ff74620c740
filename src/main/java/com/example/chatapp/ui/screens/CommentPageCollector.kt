/*
 * Receives the last visible list index from a flow and starts loading the next page of comments
 * once the list is scrolled to its end.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.dto.PostCommentDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class CommentPageCollector<T>(
    val comments: MutableState<List<PostCommentDTO>>,
    val loading: MutableState<Boolean>,
    val loadingMore: MutableState<Boolean>,
    val hasMore: MutableState<Boolean>,
    val scope: CoroutineScope,
    val postId: String,
    val pageSize: Int,
    val currentPage: MutableState<Int>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        val lastVisibleIndex = value
        // Loads only when the index reaches the final item (19 with 20 comments), no load is
        // already running and more pages remain. A null index never triggers a load.
        if (lastVisibleIndex != null && lastVisibleIndex >= comments.value.size - 1 && !loading.value && !loadingMore.value && hasMore.value) {
            loadMoreComments(scope, loadingMore, hasMore, postId, pageSize, currentPage, comments)
        }
    }
}
