package com.example.chatapp.ui.screens

// Maps a list index to the content type of the item at that index
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must lie within items; the type comes from the item itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
