/*
 * Renders one row of a lazy list of the user's own comments, picking the comment from the captured
 * list by index. Tapping the row opens the comment's post through a remembered MyCommentPostClick.
 * Deleting launches a coroutine in the given scope that calls UserRepository.deleteComment and
 * then reloads the list through refreshComments. The loading, paging and list MutableState holders
 * are shared with the owning screen, so the reload changes what that screen shows.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.MyCommentDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MyCommentItemContent(
    private val items: List<MyCommentDTO>,
    private val onPostClick: (String) -> Unit,
    private val scope: CoroutineScope,
    private val pageSize: Int,
    private val loadingState: MutableState<Boolean>,
    private val currentPageState: MutableState<Int>,
    private val hasMoreState: MutableState<Boolean>,
    private val myCommentsState: MutableState<List<MyCommentDTO>>
) {
    @Composable
    @Suppress("ComposableFunctionName", "ArrowDivider")
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val comment = items[index]
        MyCommentItem(
            comment = comment,
            onClick = remember(onPostClick, comment) { MyCommentPostClick(onPostClick, comment) },
            onDelete = {
                scope.launch {
                    val result = UserRepository.deleteComment(comment.id)
                    // Any other result skips the reload, so the shown list stays unchanged.
                    if (result is Result.Success) {
                        // Reload the comments list
                        refreshComments(scope, pageSize, loadingState, currentPageState, hasMoreState, myCommentsState)
                    }
                }
            }
        )
    }
}
