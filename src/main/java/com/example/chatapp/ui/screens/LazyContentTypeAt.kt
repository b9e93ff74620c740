/*
 * Maps a list index to the content type of the item stored there.
 */
package com.example.chatapp.ui.screens

private class LazyContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
