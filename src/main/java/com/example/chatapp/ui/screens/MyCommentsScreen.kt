/*
 * Shows a paged list of comments fetched from UserRepository.listMyComments, with pull-to-refresh
 * and loading on scroll. MyCommentsScreen keeps all list state in remembered MutableState objects
 * and passes them to refreshComments and loadMoreComments. Those two launch in the screen's
 * remembered coroutine scope and write results back, which triggers recomposition. A nested-scroll
 * connection turns overscroll at the top into a pull distance, and a fling past the threshold sets
 * needRefresh, which an effect turns into a page-1 reload. A snapshotFlow over the last visible
 * index asks for the next page, and a refresh replaces the list object so a page that is still
 * loading gets dropped.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.MyCommentDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 我的评论页
 */
@Composable
fun MyCommentsScreen(
    onBack: () -> Unit,
    onPostClick: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Both loaders assign a new list instead of mutating this one, and the identity check in
    // loadMoreComments depends on that.
    val myComments = remember { mutableStateOf<List<MyCommentDTO>>(emptyList()) }
    // Starts true so the first frame shows the spinner until the initial refresh ends; it also
    // blocks load-more while any refresh runs.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    // Holds the last page actually appended, and is set back to 1 by each refresh.
    val currentPage = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }
    val pageSize = 20
    val scope = rememberCoroutineScope()

    // 下拉刷新：监听列表滚动到顶部时的下拉手势
    val listState = rememberLazyListState()
    // Accumulated pull distance in pixels; while above zero the top spinner is drawn.
    var refreshOffset by remember { mutableStateOf(0f) }
    var needRefresh by remember { mutableStateOf(false) }
    // Pixels of pull needed to refresh; pulls are capped at 1.5 times this, which is 300.
    val pullThreshold = 200f

    // remember keeps one connection across recompositions; it reads listState and the delegated
    // state on each call, so it sees current values.
    val nestedScrollConnection = remember {
        object : androidx.compose.ui.input.nestedscroll.NestedScrollConnection {
            override fun onPostScroll(
                consumed: androidx.compose.ui.geometry.Offset,
                available: androidx.compose.ui.geometry.Offset,
                source: androidx.compose.ui.input.nestedscroll.NestedScrollSource
            ): androidx.compose.ui.geometry.Offset {
                // 只有列表在顶部且向下滑动时才触发下拉刷新
                if (available.y > 0 && listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0) {
                    val delta = available.y
                    refreshOffset = (refreshOffset + delta).coerceAtMost(pullThreshold * 1.5f)
                    // Reporting the delta as consumed keeps it from passing on to outer scroll
                    // parents. Example: drags of 120 and 150 at the top give 270, and another 100
                    // stops at the 300 cap.
                    return androidx.compose.ui.geometry.Offset(0f, delta)
                }
                return androidx.compose.ui.geometry.Offset.Zero
            }

            override suspend fun onPostFling(
                consumed: androidx.compose.ui.unit.Velocity,
                available: androidx.compose.ui.unit.Velocity
            ): androidx.compose.ui.unit.Velocity {
                // The decision is made only after the fling phase: a pull of 250 triggers a
                // refresh and 180 does not, and either way the offset resets so the indicator
                // hides.
                if (refreshOffset >= pullThreshold) {
                    needRefresh = true
                }
                refreshOffset = 0f
                return available
            }
        }
    }

    // Setting needRefresh to true starts this effect, which clears the flag and reloads; clearing
    // changes the key again, so the effect restarts and exits at the guard, ready for the next
    // pull.
    LaunchedEffect(needRefresh) {
        if (!needRefresh) return@LaunchedEffect
        needRefresh = false
        refreshComments(scope, pageSize, loading, currentPage, hasMore, myComments)
    }

    // Initial load, run once when the screen enters composition.
    LaunchedEffect(Unit) {
        refreshComments(scope, pageSize, loading, currentPage, hasMore, myComments)
    }

    // snapshotFlow emits only when the last visible index changes, so after a failed or empty page
    // nothing is retried until that index changes. Example: with 20 rows and index 19 visible,
    // page 2 is requested.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { lastIndex ->
                // 滚动到列表末尾时加载下一页
                if (lastIndex != null && !loading.value && myComments.value.isNotEmpty() && lastIndex >= myComments.value.size - 1) {
                    loadMoreComments(scope, loadingMore, hasMore, pageSize, currentPage, myComments)
                }
            }
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                MyCommentsTopBar(onBack, myComments)()
            }
            // weight(1f) gives the list the height left below the top bar; nestedScroll here lets
            // the connection see the list's leftover scroll.
            Box(modifier = Modifier.weight(1f).nestedScroll(nestedScrollConnection)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState
                ) {
                    // During every refresh, not only the first, the rows are replaced by this
                    // placeholder.
                    if (loading.value) {
                        item { LoadingPlaceholder() }
                    } else if (myComments.value.isEmpty()) {
                        item { EmptyCommentsPlaceholder() }
                    } else {
                        // Keys are comment ids, so ids must be unique across all appended pages,
                        // because LazyColumn rejects duplicate keys.
                        items(myComments.value.size, key = { myComments.value[it].id }) { index ->
                            MyCommentItemContent(myComments.value, onPostClick, scope, pageSize, loading, currentPage, hasMore, myComments)(this, index)
                        }
                        if (loadingMore.value) {
                            item { LoadingMorePlaceholder() }
                        }
                    }
                }
                // 下拉刷新指示器
                if (loading.value || refreshOffset > 0f) {
                    // Drawn over the list in the same Box, both while pulling and during any
                    // refresh.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 8.dp)
                            .size(28.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color(0xFF07C160),
                            strokeWidth = 2.dp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Reloads page 1 in the given scope, so the calling LaunchedEffect restarting does not cancel it.
 * Any non-Success result becomes an empty list, so a failed load shows the empty placeholder with
 * hasMore still true.
 */
internal fun refreshComments(
    scope: CoroutineScope,
    pageSize: Int,
    loading: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    myComments: MutableState<List<MyCommentDTO>>
) {
    scope.launch {
        loading.value = true
        val newList: List<MyCommentDTO> = when (val r = UserRepository.listMyComments(1, pageSize)) {
            is Result.Success -> r.data.list
            else -> emptyList()
        }
        // Assigning a new list here also makes any loadMoreComments still waiting drop its page,
        // since its before no longer matches.
        currentPage.value = 1
        hasMore.value = true
        myComments.value = newList
        // Cleared last, so load-more stays blocked until the new list is in place.
        loading.value = false
    }
}

private fun loadMoreComments(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    pageSize: Int,
    currentPage: MutableState<Int>,
    myComments: MutableState<List<MyCommentDTO>>
) {
    // One page request at a time, and none after an empty page has ended paging.
    if (loadingMore.value || !hasMore.value) return
    scope.launch {
        loadingMore.value = true
        // The next page is requested, and the page number advances only once it arrives. For
        // example, with page 1 loaded, this requests page 2.
        val page = currentPage.value + 1
        val before = myComments.value
        val result = UserRepository.listMyComments(page, pageSize)
        when (result) {
            is Result.Success -> {
                val list = result.data.list
                // Only an empty page ends paging. A short page still leaves hasMore true, so one
                // more request is made. A page is kept only if the list was not replaced meanwhile.
                if (myComments.value === before) {
                    if (list.isEmpty()) hasMore.value = false else {
                        myComments.value = before + list
                        currentPage.value = page
                    }
                }
            }
            else -> {}
        }
        // On a failed result only this flag changes, so the same page number is requested next
        // time.
        loadingMore.value = false
    }
}

/**
 * Card row for one comment; a tap anywhere on the card calls onClick. The dialog's visibility is
 * local state passed to the content composables, which can read and change it.
 */
@Composable
fun MyCommentItem(comment: MyCommentDTO, onClick: () -> Unit, onDelete: () -> Unit) {
    val showDeleteDialog = remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).clickable { onClick() },
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        MyCommentItemContent(comment, showDeleteDialog)
    }
    if (showDeleteDialog.value) {
        // Tapping outside or pressing back only hides the dialog; onDelete goes to the dialog
        // content.
        Dialog(onDismissRequest = { showDeleteDialog.value = false }) {
            Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                MyCommentItemDialogContent(onDelete, showDeleteDialog)()
            }
        }
    }
}

/**
 * Full-width spinner used as the only list item while loading.
 */
@Composable
private fun LoadingPlaceholder() {
    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFF07C160))
    }
}

/**
 * Smaller spinner added after the rows while the next page loads.
 */
@Composable
private fun LoadingMorePlaceholder() {
    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF07C160), strokeWidth = 2.dp)
    }
}

/**
 * Only item shown once loading ends with no comments, which includes a failed refresh.
 */
@Composable
private fun EmptyCommentsPlaceholder() {
    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        androidx.compose.material3.Text("暂无评论", color = Color(0xFF999999))
    }
}
