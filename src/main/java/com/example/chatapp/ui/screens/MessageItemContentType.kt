/*
 * Supplies the content type for each lazy list item. Every index yields null, so all rows count as
 * one type.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message

private class MessageItemContentType(private val items: List<Message>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index is still looked up, so an out-of-range index throws here.
        items[index]
        return null
    }
}
