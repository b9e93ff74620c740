package com.example.chatapp.ui.screens

/**
 * Maps a list index to the key of the item at that position.
 */
internal class AddFriendScreenItemKey<T>(
    private val key: T.() -> Any,
    private val items: List<T>
): (Int) -> Any{
    override fun invoke(itemsIndex: Int): Any {
        // Throws IndexOutOfBoundsException unless itemsIndex is within 0 until items.size.
        return key.invoke(items[itemsIndex])
    }
}
