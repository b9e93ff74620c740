/*
 * Draws the comment at a given index of a lazy list by passing it to CommentItem with the
 * user-click callback.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.chatapp.network.dto.PostCommentDTO

class CommentListItemContent(
    val items: List<PostCommentDTO>,
    val onUserClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val comment = items[index]
        CommentItem(comment, onUserClick)
    }
}
