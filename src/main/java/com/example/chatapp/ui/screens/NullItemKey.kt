/*
 * Function object that maps every item, null included, to null.
 */
package com.example.chatapp.ui.screens

object NullItemKey : (Any?) -> Any? {
    @Suppress("ReturnCount")
    override fun invoke(item: Any?): Any? = null
}
