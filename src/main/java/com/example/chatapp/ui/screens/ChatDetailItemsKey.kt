package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message

internal class ChatDetailItemsKey(
    private val items: List<Message>
) : (Int) -> Any? {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing throws for an out-of-range index even though the element is unused.
        items[index]
        return null
    }
}
