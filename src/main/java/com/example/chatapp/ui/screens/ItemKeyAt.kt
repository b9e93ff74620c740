/*
 * Turns a per-comment key function into a lookup by list index; an out-of-range index throws.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.MyCommentDTO

class ItemKeyAt(
    private val key: (MyCommentDTO) -> Any,
    private val items: List<MyCommentDTO>
) : (Int) -> Any {
    @Suppress("ReturnCount")
    override fun invoke(index: Int): Any = key(items[index])
}
