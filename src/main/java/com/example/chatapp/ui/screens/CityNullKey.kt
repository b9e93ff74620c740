/*
 * A function that ignores its argument and always returns null.
 */
package com.example.chatapp.ui.screens

internal object CityNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
