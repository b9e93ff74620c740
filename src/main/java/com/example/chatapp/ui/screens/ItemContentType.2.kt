/*
 * Adapts an item-based content-type lambda into an index-based one by reading items[index] and
 * passing that item on.
 */
package com.example.chatapp.ui.screens

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
