/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.example.chatapp.ui.screens

class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        val item = items[i]
        return contentType(item)
    }
}
