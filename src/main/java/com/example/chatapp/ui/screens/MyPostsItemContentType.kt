/*
 * Adapts a per-post content-type function into the index-based form a lazy list expects by looking
 * each index up in items.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.PostDTO

private class MyPostsItemContentType(
    private val contentType: (PostDTO) -> Any?,
    private val items: List<PostDTO>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return this.contentType(this.items[i])
    }
}
