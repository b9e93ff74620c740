/*
 * Wraps one member as a no-argument callback that, when invoked, passes its user id and the shared
 * selection to toggleSelect.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.example.chatapp.data.GroupMember

internal class ToggleMemberAction(
    private val member: GroupMember,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
        override fun invoke() {
            toggleSelect(selectedIds, member.user.id)
        }
}
