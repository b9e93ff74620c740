/*
 * Renders one lazy-list row from the items entry at the given index. The row is shown as removing
 * when that entry's black_user_id equals removingId.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.example.chatapp.network.dto.BlacklistUserDTO

class BlacklistItemContent(
    private val items: List<BlacklistUserDTO>,
    private val removingId: MutableState<String?>,
    private val pendingRemoveUser: MutableState<BlacklistUserDTO?>
) : Function4<LazyItemScope?, Int, Composer?, Int, Unit> {
    override fun invoke(p1: LazyItemScope?, p2: Int, p3: Composer?, p4: Int) {
        val item = items[p2]
        val isRemoving = removingId.value == item.black_user_id
        BlacklistItem(
            dto = item,
            isRemoving = isRemoving,
            onRemove = {
                pendingRemoveUser.value = item
            }
        )
    }
}
