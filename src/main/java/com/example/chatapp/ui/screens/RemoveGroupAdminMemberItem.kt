/*
 * Renders one row of the admin-removal list. It reads the member at the given index and checks
 * whether that user's id is in the shared selection set. It then gives RemoveAdminItem a toggle
 * action that writes back to that same set.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.chatapp.data.GroupMember

internal class RemoveGroupAdminMemberItem(
    private val items: List<GroupMember>,
    private val selectedIds: MutableState<Set<String>>
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ): Unit {

        val member = items[index]
        // Reading selectedIds.value here ties this row to the shared set, so any toggle recomposes
        // it with the new checked state.
        val selected = selectedIds.value
        val isSelected = member.user.id in selected
        with(itemScope) {
            // Keyed on member, so the toggle object is reused across recompositions and rebuilt
            // only when a different member appears at this index.
            val itemClickAction = remember(member) {
                RemoveGroupAdminToggleAction(member, selectedIds)
            }
            RemoveAdminItem(
                member = member,
                isSelected = isSelected,
                onToggle = itemClickAction
            )
        }
        return
    }
}
