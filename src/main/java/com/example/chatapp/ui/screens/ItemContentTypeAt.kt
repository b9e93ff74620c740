/*
 * Turns a per-comment content-type function into a lookup by list index over the given items.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.MyCommentDTO

class ItemContentTypeAt(
    private val contentType: (MyCommentDTO) -> Any?,
    private val items: List<MyCommentDTO>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
