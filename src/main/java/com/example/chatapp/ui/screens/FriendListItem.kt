/*
 * Renders one clickable white card for the friend at index, followed by a 1 dp spacer; friend
 * status combines the DTO flag with the shared friendIds set, and both the click handler and the
 * card body receive that status along with the shared selection and dialog states.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.chatapp.network.dto.FriendDTO

@Composable
fun LazyItemScope.FriendListItem(
    index: Int,
    items: List<FriendDTO>,
    friendIds: MutableState<Set<String>>,
    selectedUser: MutableState<FriendDTO?>,
    showRequestDialog: MutableState<String>
) {
    // index must lie within items, otherwise the list lookup throws.
    val item = items[index]
    // Either source is enough: is_friend false but id present in friendIds still gives true.
    val isFriend = item.is_friend || item.id in friendIds.value
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = remember(isFriend, item) { { onUserClick(isFriend, item, selectedUser, showRequestDialog) } }),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        friendCardBody(item, isFriend, selectedUser, showRequestDialog)
    }
    Spacer(modifier = Modifier.height(1.dp))
}
