package com.example.chatapp.ui.screens

/**
 * Maps a list index to the content type of the item at that position.
 */
internal class AddFriendScreenItemContentType<T>(
    private val contentType: T.() -> Any,
    private val items: List<T>
): (Int) -> Any{
    override fun invoke(itemsIndex: Int): Any {
        // Throws IndexOutOfBoundsException unless itemsIndex is within 0 until items.size.
        return contentType.invoke(items[itemsIndex])
    }
}
