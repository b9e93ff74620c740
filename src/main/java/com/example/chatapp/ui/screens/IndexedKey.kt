/*
 * Wraps an item-to-key function so keys can be requested by list index.
 */
package com.example.chatapp.ui.screens

class IndexedKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
