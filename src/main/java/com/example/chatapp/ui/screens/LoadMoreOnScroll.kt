/*
 * Collects nullable indices and calls loadMorePosts, passing the shared Compose states for the
 * post list, loading flags, page counter and page size.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.example.chatapp.network.dto.PostDTO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Requests the next page once the last visible index comes within three items of the end
internal class LoadMoreOnScroll<T>(
    private val posts: MutableState<List<PostDTO>>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pageSize: Int,
    private val currentPage: MutableState<Int>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // A null index is ignored, and no load starts while a load or load-more is running or
        // hasMore is false; with 20 posts, index 17 triggers (17 >= 17) but 16 does not, and with
        // an empty list any non-null index passes the threshold.
        if (value != null && value >= posts.value.size - 3 && !loading.value && !loadingMore.value && hasMore.value) {
            loadMorePosts(scope, loadingMore, hasMore, pageSize, currentPage, posts)
        }
    }
}
