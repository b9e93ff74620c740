/*
 * Adapts a content-type function that takes a member into a lambda that takes an index, by looking
 * up the GroupMember at that index first.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.GroupMember

internal class RemoveGroupAdminItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<GroupMember>
) : (Int) -> Any? {
    override fun invoke(p0: Int): Any? {
        return contentType.invoke(items[p0])
    }
}
