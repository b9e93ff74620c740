/*
 * Turns a per-post key function into a lookup by index over the items list.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.PostDTO

internal class PostKeyAt(
    private val key: (PostDTO) -> Any,
    private val items: List<PostDTO>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
