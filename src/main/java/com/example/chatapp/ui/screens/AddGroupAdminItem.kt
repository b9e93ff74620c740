/*
 * Draws one row of the lazy member list by turning an index into a member from filteredMembers. It
 * marks the row selected when that member's user id is in the shared selectedIds set, and its
 * click toggles membership through AddGroupAdminToggle.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.chatapp.data.GroupMember

/**
 * 新增群管理员屏：成员项
 */
internal class AddGroupAdminItem(
    private val filteredMembers: List<GroupMember>,
    private val selectedIds: MutableState<Set<String>>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within filteredMembers, or this lookup throws
        // IndexOutOfBoundsException.
        val member = filteredMembers[index]
        val isSelected = selectedIds.value.contains(member.user.id)
        // 点击回调按成员缓存
        val onClick = remember(member) { AddGroupAdminToggle(member, selectedIds) }
        AddAdminItem(
            member = member,
            isSelected = isSelected,
            onClick = onClick,
        )
    }
}
