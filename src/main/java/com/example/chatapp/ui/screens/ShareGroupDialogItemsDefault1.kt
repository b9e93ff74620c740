/*
 * Supplies a function that ignores its argument and always returns null.
 */
package com.example.chatapp.ui.screens

private object ShareGroupDialogItemsDefault1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
