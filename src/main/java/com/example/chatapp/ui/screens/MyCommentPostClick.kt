/*
 * Wraps one comment as a no-argument callback that passes its post_id to onPostClick when invoked.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.MyCommentDTO

/** 点击评论时打开其所属帖子。 */
internal class MyCommentPostClick(
    private val onPostClick: (String) -> Unit,
    private val comment: MyCommentDTO,
) : () -> Unit {
    override fun invoke() {
        onPostClick(comment.post_id)
    }
}
