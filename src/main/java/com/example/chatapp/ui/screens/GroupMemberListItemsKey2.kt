/*
 * Turns a member-based key function into an index-based one by first looking up items[index].
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.GroupMember

internal class GroupMemberListItemsKey2(
    private val key: Function1<GroupMember, Any>,
    private val items: List<GroupMember>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items.`get`(index))
    }
}
