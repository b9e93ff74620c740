/*
 * Builds the lazy-list row for an index by fetching that member and showing it with a click
 * handler that passes it on.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.chatapp.data.GroupMember

internal class GroupMemberListItemsContent2(
    private val items: List<GroupMember>,
    private val onMemberClick: Function1<GroupMember, Unit>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or get throws.
        val member = items.`get`(index)
        MemberListItem(
      member = member, onClick = onMemberClick@ {
        onMemberClick.invoke(member)
      })
    }
}
