/*
 * Adapts a member-based content-type function to a lazy list's index-based callback by looking up
 * items[idx].
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.GroupMember

internal class AddGroupAdminItemContentType(private val contentType: (GroupMember) -> Any?, private val items: List<GroupMember>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
