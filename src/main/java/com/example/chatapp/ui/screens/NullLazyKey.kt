/*
 * A key function that gives null for any item.
 */
package com.example.chatapp.ui.screens

private object NullLazyKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
