/*
 * Shows a screen for picking a friend to invite into a group, loading contacts once and filtering
 * them locally as the user types. On entry a coroutine reads local chats and the contact list,
 * fills two state lists and clears the loading flag. Recomposition then derives the visible list
 * from those lists and the search text. With no search text only non-member contacts that also
 * have a local chat are shown; otherwise all non-member contacts matching the text are shown.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.FriendDTO
import com.example.chatapp.ui.components.NetworkAvatar

/**
 * groupId and onInviteSuccess are only passed on to the invite call, while existingMemberIds
 * removes current members from both lists.
 */
@Composable
fun SelectFriendForInviteScreen(
    groupId: String,
    existingMemberIds: List<String>,
    onBack: () -> Unit,
    onInviteSuccess: (User) -> Unit
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val repo = remember { LocalMessageRepository.getInstance(context) }

    // friends holds every loaded non-member contact and feeds the search; recentFriends is the
    // subset with a local chat and feeds the default list.
    var friends by remember { mutableStateOf<List<FriendDTO>>(emptyList()) }
    var recentFriends by remember { mutableStateOf<List<FriendDTO>>(emptyList()) }
    var searchQuery by remember { mutableStateOf("") }
    // Starts true so the loading text shows before the first fetch finishes.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, so it runs once when the screen enters composition; later changes to
    // existingMemberIds do not re-run it.
    LaunchedEffect(Unit) {
        val recentTargetIds = repo.getAllLocalChats().map { it.targetId }.toSet()
        val res = UserRepository.listContacts()
        // On any non-success result both lists stay empty, so the empty-list message appears once
        // loading ends.
        if (res is Result.Success) {
            friends = res.data.filter { it.id !in existingMemberIds }
            // A contact qualifies only if a local chat targets its id and it is not a member. For
            // example, contacts A, B and C, with chats for B and C and member C, give [B].
            recentFriends = res.data.filter { it.id in recentTargetIds && it.id !in existingMemberIds }
        }
        // Cleared outside the success check, so a failed fetch still ends the loading state.
        isLoading = false
    }

    // Spaces are removed first, so a query made only of spaces counts as blank and shows the
    // recent list.
    val query = searchQuery.replace(" ", "")
    // Name and remark are compared with spaces removed and case ignored, so "a b" becomes "ab" and
    // matches the name "A B". Phone and id are matched as they are, without removing spaces.
    val filtered = if (query.isBlank()) friends else friends.filter {
        it.name.replace(" ", "").contains(query, ignoreCase = true) ||
        it.remark.replace(" ", "").contains(query, ignoreCase = true) ||
        it.phone.contains(query) ||
        it.id.contains(query)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        // Tapping anywhere outside the inputs dismisses the keyboard
        Column(
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { keyboardController?.hide() }
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) { TopBarContent(onBack) }

            Surface(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.White
            ) {
                SearchField(query = searchQuery, onQueryChange = { searchQuery = it })
            }

            // Each branch gives its content weight(1f), so it fills the height left under the
            // search field.
            if (isLoading) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text("加载中...", fontSize = 14.sp, color = Color(0xFF999999))
                }
            } else {
                // Without a search term only recently contacted friends are listed
                val displayList = if (query.isBlank()) {
                    recentFriends
                } else {
                    filtered
                }
                
                // The message depends on whether a search is active, which tells no matches apart
                // from no recent chats.
                if (displayList.isEmpty()) {
                    Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                        Text(
                            text = if (query.isNotBlank()) "未找到匹配的好友" else "暂无最近联系的好友",
                            fontSize = 14.sp,
                            color = Color(0xFF999999)
                        )
                    }
                } else {
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // The header is the first lazy item, so it scrolls with the rows.
                        item { ListHeader(query.isNotBlank()) }
                        // Each row's click passes that friend, together with the screen's scope,
                        // groupId, context and success callback, to inviteFriend.
                        items(displayList) { friend ->
                            FriendInviteItem(friend = friend, onClick = {
                                inviteFriend(scope, groupId, context, friend, onInviteSuccess)
                            })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one friend as a white card with avatar, name and id. Both the whole card and the
 * trailing button call the same onClick, so either tap starts the invite.
 */
@Composable
fun FriendInviteItem(friend: FriendDTO, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clickable { onClick() },
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            NetworkAvatar(avatarUrl = friend.avatar, name = friend.name, size = 44)
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(friend.name, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                Text("ID：${friend.id}", fontSize = 13.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 2.dp))
            }
            Button(
                onClick = onClick,
                modifier = Modifier.height(32.dp),
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
            ) { InviteButtonText() }
        }
    }
}

/**
 * Puts the cancel text at the start and the title at the center of one Box, so the title stays
 * centered whatever the cancel text's width.
 */
@Composable
private fun TopBarContent(onBack: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Text("取消", modifier = Modifier.align(Alignment.CenterStart).clickable { onBack() }, color = Color(0xFF07C160), fontSize = 16.sp)
        Text("邀请好友", modifier = Modifier.align(Alignment.Center), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The title switches between search results and recent friends according to isSearching.
 */
@Composable
private fun ListHeader(isSearching: Boolean) {
    Text(
        text = if (isSearching) "搜索结果" else "最近联系的好友",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        fontSize = 13.sp,
        color = Color(0xFF999999)
    )
}

@Composable
private fun InviteButtonText() {
    Text("邀请", fontSize = 13.sp, color = Color.White)
}
