/*
 * Renders one row of the new-owner picker for the member at a given index, reading and writing the
 * selected user id through a MutableState held outside the row.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.chatapp.data.GroupMember

internal class NewOwnerItemContent(
    private val items: List<GroupMember>,
    private val selectedIdState: MutableState<String?>
) {
    @Composable
    fun Item(scope: LazyItemScope, idx: Int) {
        val item = items[idx]
        val isSelected = selectedIdState.value == item.user.id
        // Keying remember on the item keeps one click lambda across recompositions until a
        // different member sits at this index.
        val onSelect = remember(item) { { selectedIdState.value = item.user.id } }
        NewOwnerItem(
            member = item,
            isSelected = isSelected,
            onSelect = onSelect
        )
    }
}
