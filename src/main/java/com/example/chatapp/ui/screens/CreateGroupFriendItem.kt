/*
 * Draws one friend as a clickable white card followed by a 1 dp spacer. The friend is read from
 * items by index, and its selection is checked against selectedMembers by id. The click handler is
 * built by MemberToggleAction and remembered per selection state and friend, and MemberCardContent
 * draws the card body.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.chatapp.network.dto.FriendDTO

// One selectable friend row in the group member list.
@Composable
internal fun LazyItemScope.CreateGroupFriendItem(
    items: List<FriendDTO>,
    index: Int,
    selectedMembers: SnapshotStateList<FriendDTO>
) {
    // index must lie within items' bounds, or this throws IndexOutOfBoundsException.
    val friend = items[index]
    // Matching by id means a stored DTO with the same id counts as selected even when it is a
    // different instance.
    val isSelected = selectedMembers.any { it.id == friend.id }
    // isSelected and friend are the keys, so the handler is rebuilt whenever selection flips or
    // the friend changes. selectedMembers is not a key, so the handler keeps the list it was built
    // with.
    val onClick = remember(isSelected, friend) {
        MemberToggleAction(
            isSelected,
            selectedMembers,
            friend
        )
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        content = {
            MemberCardContent(
                isSelected,
                friend,
                selectedMembers
            )
        }
    )
    // The spacer leaves a 1 dp gap below each card.
    Spacer(modifier = Modifier.height(1.dp))
}
