/*
 * Shows one combined list of incoming friend requests, group invitations and group join requests,
 * fetched once from UserRepository when the screen enters composition. The screen keeps that list
 * in a single MutableState and shares it with every row. A row deletes its record on the server;
 * only on success does it write back the list minus itself and then call onRequestProcessed.
 * NewFriendListItem maps each item kind onto the generic NewFriendRecordItem, which draws a
 * swipeable card over a delete button, with colours and labels taken from the status string.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun NewFriendsScreen(
    onBack: () -> Unit,
    onRequestProcessed: () -> Unit = {},
    onViewRequest: (String) -> Unit = {},
    onViewGroupInvitation: (String) -> Unit = {},
    onViewJoinRequest: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The MutableState object itself is kept, not just its value, because the rows need it. At
    // delete time they read the latest list from itemsState.value instead of the snapshot they
    // were composed with.
    val itemsState = remember { mutableStateOf<List<NewFriendItem>>(emptyList()) }
    var items by itemsState
    var isLoading by remember { mutableStateOf(true) }

    // The Unit key runs this block once per entry into composition. The three fetches run one
    // after another, and the spinner stays up until all three have returned.
    LaunchedEffect(Unit) {
        val frResult = UserRepository.listFriendRequests()
        // A failed fetch adds no rows of its kind. The other kinds still show, and no error is
        // reported here.
        val friendRequests = if (frResult is Result.Success) frResult.data else emptyList()

        val gvResult = UserRepository.listGroupInvitations()
        val groupInvitations = if (gvResult is Result.Success) gvResult.data else emptyList()

        val jrResult = UserRepository.listAllGroupJoinRequests()
        val joinRequests = if (jrResult is Result.Success) jrResult.data else emptyList()

        val friendItems = friendRequests.map { NewFriendItem.Friend(it) }
        val groupItems = groupInvitations.map { NewFriendItem.Group(it) }
        val joinItems = joinRequests.map { NewFriendItem.JoinRequest(it) }

        // Merges all three kinds, newest first, and keeps at most 30 rows. For example, 20 friend
        // requests, 15 invitations and 4 join requests make 39 rows, and only the 30 with the
        // latest time remain.
        items = (friendItems + groupItems + joinItems).sortedByDescending { it.time }.take(30)
        // Cleared only after items is assigned, so the empty-state text can't flash before the
        // merged list arrives.
        isLoading = false
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                NewFriendsScreenTopBar(onBack = onBack)
            }

            when {
                // Checked before emptiness because items is also empty while the fetch is running;
                // the other order would show the empty text instead of the spinner.
                isLoading -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
                items.isEmpty() -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "暂无新消息", color = Color(0xFF999999), fontSize = 14.sp)
                }
                else -> {
                    // The weight makes the list take whatever height the Column has left below the
                    // top bar.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Keys must be unique within a LazyColumn, and ids from different kinds
                        // may repeat. The prefix keeps them apart: a friend request and a group
                        // invitation that both have id 5 get friend_5 and group_5. Stable keys
                        // also let Compose keep each row's remembered swipe state when another row
                        // is removed.
                        items(count = items.size, key = { index ->
                            when (val it = items[index]) {
                                is NewFriendItem.Friend -> "friend_${it.id}"
                                is NewFriendItem.Group -> "group_${it.id}"
                                is NewFriendItem.JoinRequest -> "join_${it.id}"
                            }
                        }) { index ->
                            NewFriendListItem(
                                items = items,
                                index = index,
                                onViewRequest = onViewRequest,
                                onViewGroupInvitation = onViewGroupInvitation,
                                coroutineScope = coroutineScope,
                                onRequestProcessed = onRequestProcessed,
                                context = context,
                                onViewJoinRequest = onViewJoinRequest,
                                itemsState = itemsState,
                                onItemsChanged = { items = it }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NewFriendRecordItem(
    name: String,
    avatar: String,
    message: String,
    time: String,
    status: String,
    isGroupInvitation: Boolean,
    onView: () -> Unit,
    onDelete: () -> Unit,
    isProcessed: Boolean = false
) {
    // Any status other than the two open ones counts as resolved, including values the label
    // switch below does not name. Resolved rows are drawn in greys.
    val isResolved = status != "pending" && status != "waiting_review"
    // The red dot appears only for pending records that the caller has not flagged as processed.
    val showUnreadDot = status == "pending" && !isProcessed

    val deleteBtnWidth = 80.dp
    // Drag amounts arrive in pixels, so the button width is converted once. With a density of 2,
    // for example, 80dp gives 160px.
    val deleteBtnWidthPx = with(LocalDensity.current) { deleteBtnWidth.toPx() }
    var offsetX by remember { mutableFloatStateOf(0f) }
    // Once set, later taps on the delete button do nothing, so onDelete fires at most once for
    // this remembered row state.
    var isDeleting by remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Drawn first, so it sits under the card and becomes visible only when the card is dragged
        // left. fillMaxSize after width keeps the 80dp width and fills the row's height.
        Surface(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(deleteBtnWidth)
                .fillMaxSize(),
            color = Color(0xFFFF3B30)
        ) {
            Box(
                modifier = Modifier.fillMaxSize().clickable { if (!isDeleting) { isDeleting = true; onDelete() } },
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(painter = painterResource(R.drawable.ic_delete), contentDescription = "删除", modifier = Modifier.size(24.dp), tint = Color.White)
                    Text("删除", modifier = Modifier.padding(top = 4.dp), color = Color.White, fontSize = 12.sp)
                }
            }
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.toInt(), 0) }
                .pointerInput(Unit) {
                    // During a drag the offset is clamped between -deleteBtnWidthPx and 0, so the
                    // card can only slide left, and no further than the button is wide. On release
                    // it snaps to fully open if past half the width, else closed. At 160px, a
                    // release at -90 opens to -160 and a release at -70 returns to 0.
                    detectHorizontalDragGestures(
                        onDragEnd = { offsetX = if (offsetX < -deleteBtnWidthPx / 2) -deleteBtnWidthPx else 0f },
                        onHorizontalDrag = { _, dragAmount -> offsetX = (offsetX + dragAmount).coerceIn(-deleteBtnWidthPx, 0f) }
                    )
                }
                .clickable { if (offsetX == 0f) onView() else offsetX = 0f },
            colors = CardDefaults.cardColors(containerColor = if (isResolved) Color(0xFFF5F5F5) else Color.White)
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Avatar with unread dot
                Box(contentAlignment = Alignment.TopStart) {
                    // Both branches use the same avatar logic. They differ only in the fallback
                    // circle colour, which turns grey for resolved records in either case.
                    if (isGroupInvitation) {
                        if (avatar.isNotEmpty()) {
                            NetworkAvatar(avatarUrl = avatar, name = name, size = 48)
                        } else {
                            Surface(
                                modifier = Modifier.size(48.dp),
                                shape = CircleShape,
                                color = if (isResolved) Color(0xFFCCCCCC) else Color(0xFF07C160)
                            ) {
                                NameInitial(name = name)
                            }
                        }
                    } else {
                        if (avatar.isNotEmpty()) {
                            NetworkAvatar(avatarUrl = avatar, name = name, size = 48)
                        } else {
                            Surface(
                                modifier = Modifier.size(48.dp),
                                shape = CircleShape,
                                color = if (isResolved) Color(0xFFCCCCCC) else Color(0xFF4A90D9)
                            ) {
                                NameInitial(name = name)
                            }
                        }
                    }
                    // An empty Box sized by the Surface gives a plain red dot over the avatar's
                    // top-right corner.
                    if (showUnreadDot) {
                        Surface(
                            modifier = Modifier
                                .size(12.dp)
                                .align(Alignment.TopEnd),
                            shape = CircleShape,
                            color = Color(0xFFFF3B30)
                        ) {
                            Box(contentAlignment = Alignment.Center) {}
                        }
                    }
                }

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = name,
                        color = if (isResolved) Color(0xFF999999) else Color(0xFF111111),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = message,
                        modifier = Modifier.padding(top = 2.dp),
                        color = if (isResolved) Color(0xFFBBBBBB) else Color(0xFF666666),
                        fontSize = 13.sp
                    )
                    Text(
                        text = time,
                        modifier = Modifier.padding(top = 2.dp),
                        color = Color(0xFFBBBBBB),
                        fontSize = 12.sp
                    )
                }
                // Status picks the trailing label. Accepted and approved share one label, which is
                // worded by isGroupInvitation; any status not listed, including unknown ones,
                // falls to the last label.
                when (status) {
                    "pending" -> Text("查看", color = Color(0xFF07C160), fontSize = 14.sp)
                    "waiting_review" -> Text("等待管理员确认", color = Color(0xFFFF9500), fontSize = 14.sp)
                    "accepted", "approved" -> Text(
                        if (isGroupInvitation) "已加入" else "已添加",
                        color = Color(0xFF999999),
                        fontSize = 14.sp
                    )
                    else -> Text("已拒绝", color = Color(0xFF999999), fontSize = 14.sp)
                }
            }
        }
    }
}

// First character of the name, shown when there is no avatar image
@Composable
private fun NameInitial(name: String) {
    Box(contentAlignment = Alignment.Center) {
        // An empty name gives an empty string, so the circle then shows no letter.
        Text(text = name.take(1), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun NewFriendsScreenTopBar(onBack: () -> Unit) {
    // The title's weight fills the width to the right of the back button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(painter = painterResource(R.drawable.ic_back), contentDescription = "返回", tint = Color(0xFF1C1C1E))
        }
        Text(
            text = "新消息",
            modifier = Modifier.weight(1f),
            color = Color(0xFF111111),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun NewFriendListItem(
    items: List<NewFriendItem>,
    index: Int,
    onViewRequest: (String) -> Unit,
    onViewGroupInvitation: (String) -> Unit,
    coroutineScope: CoroutineScope,
    onRequestProcessed: () -> Unit,
    context: Context,
    onViewJoinRequest: (String) -> Unit,
    itemsState: androidx.compose.runtime.MutableState<List<NewFriendItem>>,
    onItemsChanged: (List<NewFriendItem>) -> Unit
) {
    // Each branch supplies display fallbacks for empty fields, a tap action gated by status, and a
    // delete that goes through the matching repository call.
    when (val currentItem = items[index]) {
        is NewFriendItem.Friend -> {
            val friend = currentItem.data
            NewFriendRecordItem(
                name = friend.sender_name,
                avatar = friend.sender_avatar,
                message = friend.message.ifEmpty { "之前就想加你为好友" },
                time = formatMessageTime(friend.request_time),
                status = friend.status,
                isGroupInvitation = false,
                onView = {
                    if (friend.status == "pending") {
                        // The whole request is serialized with Gson and passed on as a JSON
                        // string. Taps on non-pending requests do nothing.
                        onViewRequest(com.google.gson.Gson().toJson(friend))
                    }
                },
                onDelete = {
                    coroutineScope.launch {
                        val result = UserRepository.deleteFriendRequest(friend.id)
                        // A delete counts as done only when the call succeeds. Any other outcome
                        // keeps the row and shows a toast.
                        if (result is Result.Success) {
                            // Rebuilds the current list without this row and hands it to the
                            // screen state. The row is dropped only after the server confirms the
                            // delete.
                            onItemsChanged(itemsState.value.filter { it !== currentItem })
                            onRequestProcessed()
                        } else {
                            // The failure toast is the only feedback. The list and the swipe
                            // offset stay as they were.
                            Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
        }
        is NewFriendItem.Group -> {
            val invitation = currentItem.data
            // This fallback is the row title when the invitation has no group name.
            val groupName = invitation.group_name.ifEmpty { "群聊" }
            NewFriendRecordItem(
                name = groupName,
                avatar = invitation.group_avatar,
                message = invitation.message.ifEmpty { "邀请你加入群聊" },
                time = formatMessageTime(invitation.request_time),
                status = invitation.status,
                isGroupInvitation = true,
                onView = {
                    if (invitation.status == "pending") {
                        // The helper returns a function that is invoked right away. Only pending
                        // invitations react to a tap.
                        ViewGroupInvitationClick(currentItem, onViewGroupInvitation)()
                    }
                },
                onDelete = {
                    coroutineScope.launch {
                        val result = UserRepository.deleteGroupInvitation(invitation.id)
                        if (result is Result.Success) {
                            // The same server-confirmed removal as for friend requests, using the
                            // latest shared list and identity comparison.
                            onItemsChanged(itemsState.value.filter { it !== currentItem })
                            onRequestProcessed()
                        } else {
                            Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
        }
        is NewFriendItem.JoinRequest -> {
            val jr = currentItem.data
            // This group name is used only inside the fallback message when the applicant left no
            // message of their own.
            val jrGroupName = jr.group_name.ifEmpty { "群聊" }
            NewFriendRecordItem(
                name = jr.applicant_name.ifEmpty { "群聊" },
                avatar = jr.applicant_avatar,
                message = jr.message.ifEmpty { "申请加入群聊:$jrGroupName" },
                time = formatMessageTime(jr.request_time),
                status = jr.status,
                isGroupInvitation = false,
                isProcessed = jr.status == "waiting_review",
                onView = {
                    if (jr.status == "pending") {
                        // Pending and waiting_review join requests both open through the same
                        // click handler. Taps in any other status do nothing.
                        JoinRequestClick(currentItem, coroutineScope, onRequestProcessed, onViewJoinRequest, itemsState)()
                    } else if (jr.status == "waiting_review") {
                        JoinRequestClick(currentItem, coroutineScope, onRequestProcessed, onViewJoinRequest, itemsState)()
                    }
                },
                onDelete = {
                    coroutineScope.launch {
                        // The same pattern as the other kinds: the row is dropped and
                        // onRequestProcessed is called only after the repository reports success;
                        // otherwise a toast is shown.
                        val result = UserRepository.deleteGroupJoinRequest(jr.id)
                        if (result is Result.Success) {
                            onItemsChanged(itemsState.value.filter { it !== currentItem })
                            onRequestProcessed()
                        } else {
                            Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
        }
    }
}
