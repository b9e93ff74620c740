/*
 * Turns a per-item content-type function into the index-based lookup that lazy lists take.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.PostCommentDTO

class ItemContentTypeLookup(
    val contentType: (Any?) -> Any?,
    val items: List<PostCommentDTO>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
