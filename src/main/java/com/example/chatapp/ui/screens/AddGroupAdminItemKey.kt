/*
 * Adapts a member-based key function to an index-based lazy list key lookup.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.GroupMember

internal class AddGroupAdminItemKey(private val key: (GroupMember) -> Any, private val items: List<GroupMember>) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
