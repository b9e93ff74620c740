/*
 * A key function that returns null for any input.
 */
package com.example.chatapp.ui.screens

internal object RemoveGroupAdminNullKey : (Any?) -> Void? {
    override fun invoke(p0: Any?): Void? {
        return null
    }
}
