/*
 * Turns a key function that takes a member into one that takes an index; each index is resolved to
 * its GroupMember before the key function runs.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.GroupMember

/**
 * 为每个项目创建一个唯一的 key
 */
internal class RemoveGroupAdminItemKey(
    private val key: (Any?) -> Any,
    private val items: List<GroupMember>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
