/*
 * Turns a member-based content-type function into an index-based one by first looking up
 * items[index].
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.GroupMember

internal class GroupMemberListItemsContentType2(
    private val contentType: Function1<GroupMember, Any?>,
    private val items: List<GroupMember>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Out-of-range indexes throw.
        return contentType.invoke(items.`get`(index))
    }
}
