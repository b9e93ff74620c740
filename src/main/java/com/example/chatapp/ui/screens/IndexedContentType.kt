/*
 * Turns an item-to-content-type function into one looked up by list index.
 */
package com.example.chatapp.ui.screens

class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
