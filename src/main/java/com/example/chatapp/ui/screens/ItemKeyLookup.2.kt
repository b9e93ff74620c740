/*
 * Turns a per-item key function into an index-based lookup over the comment list.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.PostCommentDTO

class ItemKeyLookup(
    val key: (Any?) -> Any,
    val items: List<PostCommentDTO>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
