/*
 * Gives a null content type for every item, whatever it is passed.
 */
package com.example.chatapp.ui.screens

private object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
