/*
 * Returns null for any argument it receives, whatever its type.
 */
package com.example.chatapp.ui.screens

internal object GroupMemberListItemsDefault3 : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
