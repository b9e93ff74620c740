/*
 * Supplies a content-type function that returns null for every item.
 */
package com.example.chatapp.ui.screens

private object ItemContentTypeDefault : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
