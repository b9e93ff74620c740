/*
 * Renders one row of the removal list by reading the member at the index and checking its user id
 * against the shared selection set.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.chatapp.data.GroupMember

class SelectMemberForRemoveScreenItemContent(
    private val items: List<GroupMember>,
    private val selectedIds: MutableState<Set<String>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val member = items[index]
        val isSelected = selectedIds.value.contains(member.user.id)
        // Keyed on member, so a new action is built only when this slot's member changes, not on
        // every recomposition.
        val toggle = remember(member) {
            ToggleMemberAction(member, selectedIds)
        }
        RemoveMemberItem(member, isSelected, toggle)
    }
}
