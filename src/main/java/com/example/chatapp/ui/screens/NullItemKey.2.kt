package com.example.chatapp.ui.screens

/**
 * A key function that returns null for every item.
 */
private object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
