/*
 * Ignores its argument and returns null for every input.
 */
package com.example.chatapp.ui.screens

object NullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(p0: Any?): Nothing? = null
}
