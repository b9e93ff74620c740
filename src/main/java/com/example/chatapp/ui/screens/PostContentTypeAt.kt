/*
 * Turns a per-post content-type function into a lookup by index over the items list.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.PostDTO

internal class PostContentTypeAt(
    private val contentType: (PostDTO) -> Any?,
    private val items: List<PostDTO>,
) : (Int) -> Any? {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
