/*
 * A function object that ignores its argument and always returns null.
 */
package com.example.chatapp.ui.screens

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
