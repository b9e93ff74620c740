/*
 * Turns an item-based content-type function into an index-based one by applying it to
 * items[index].
 */
package com.example.chatapp.ui.screens

class SelectMemberForRemoveScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<out Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
