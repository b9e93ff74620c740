/*
 * A shared function object that gives every group member a null content type.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.GroupMember

/**
 * 默认内容类型：对任何成员都返回 null
 */
internal object AddGroupAdminDefaultKey : (GroupMember) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: GroupMember): Any? = null
}
