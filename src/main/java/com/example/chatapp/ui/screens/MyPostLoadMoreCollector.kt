/*
 * Collects the last visible item index from a flow and starts loading the next page of posts once
 * the user nears the end of the list.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.dto.PostDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the last visible index comes within 3 items of the end.
private class MyPostLoadMoreCollector(
    private val myPosts: MutableState<List<PostDTO>>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pageSize: Int,
    private val currentPage: MutableState<Int>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Nothing happens while a refresh or page load is running or when no more pages exist;
        // with 20 posts, index 17 or higher triggers a load, index 16 does not, and a null index
        // never does.
        if (value != null && value >= myPosts.value.size - 3 && !loading.value && !loadingMore.value && hasMore.value) {
            loadMorePosts(scope, loadingMore, hasMore, pageSize, currentPage, myPosts)
        }
    }
}
