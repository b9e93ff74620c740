/*
 * Adapts a key function that takes both an index and its message into the index-only key lambda
 * that a lazy list expects.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message

private class MessageItemKey(
    private val key: (Int, Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
