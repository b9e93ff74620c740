/*
 * Collects a stream of nullable list indices and starts loading the next page of comments once an
 * index nears the end of the loaded list. It shares the same MutableState holders that
 * loadMoreComments receives, so every emission checks the current list size, loading flags and
 * hasMore.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.dto.MyCommentDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * 列表滚动到接近末尾时触发加载更多。
 */
internal class MyCommentsLoadMoreCollector(
    private val myComments: MutableState<List<MyCommentDTO>>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pageSize: Int,
    private val currentPage: MutableState<Int>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // With 20 comments loaded, any index of 17 or more triggers a load. A null index is
        // ignored, and so are emissions while either loading flag is set or when hasMore is false.
        if (value != null &&
            value >= myComments.value.size - 3 &&
            !loading.value &&
            !loadingMore.value &&
            hasMore.value
        ) {
            loadMoreComments(
                scope = scope,
                loadingMore = loadingMore,
                hasMore = hasMore,
                pageSize = pageSize,
                currentPage = currentPage,
                myComments = myComments,
            )
        }
    }
}
