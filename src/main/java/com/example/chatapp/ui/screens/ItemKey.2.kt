/*
 * Turns a per-item key lambda into a per-index one by reading items[index] before calling key.
 */
package com.example.chatapp.ui.screens

private class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
