/*
 * Draws the top bar of the chat detail screen and picks its layout from isMultiSelectMode: an
 * action bar for selected messages, or a title bar with back, name, status and more. The selection
 * set and the mode flag belong to the caller and change only through onSelectedMessagesChange and
 * onMultiSelectModeChange, so every button reports a new value instead of editing state. Deletion
 * runs deleteSelectedMessages in the supplied coroutine scope, with the repository, context and
 * both callbacks.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 聊天详情页的顶部信息区。
 */
@Composable
internal fun ChatDetailHeaderContent(
    chat: Chat,
    onFriendDetail: (User, String) -> Unit,
    friendStatus: String,
    isMultiSelectMode: Boolean,
    selectedMessages: Set<String>,
    messages: List<Message>,
    onSelectedMessagesChange: (Set<String>) -> Unit,
    onMultiSelectModeChange: (Boolean) -> Unit,
    onForwardMulti: (List<String>) -> Unit,
    coroutineScope: CoroutineScope,
    localMessageRepo: LocalMessageRepository,
    context: Context,
    onBack: () -> Unit
) {
    if (isMultiSelectMode) {
        // 多选模式下顶部切换成操作栏，而不是继续显示聊天标题。
        val messageSelectionEnabled = selectedMessages.isNotEmpty()
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "取消",
                modifier = Modifier.size(24.dp).clickable {
                    // Turns the mode off before clearing the set, so the next time multi-select
                    // opens it starts with nothing selected.
                    onMultiSelectModeChange(false)
                    onSelectedMessagesChange(emptySet())
                },
                tint = Color.Unspecified
            )
            // Shows the size of the set, for example "3 条已选" for three ids. Its weight of 1f fills
            // the spare width and pushes the three actions to the right edge.
            Text(
                text = "${selectedMessages.size} 条已选",
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "全选",
                modifier = Modifier.padding(end = 16.dp).clickable {
                    // Replaces the selection with the id of every message in messages, with
                    // repeated ids collapsed by the set. If messages is empty, the selection
                    // becomes empty.
                    onSelectedMessagesChange(messages.map { it.id }.toSet())
                },
                color = Color(0xFF07c160),
                fontSize = 14.sp
            )
            Text(
                text = "转发",
                modifier = Modifier.padding(end = 16.dp).clickable {
                    // The button stays clickable while greyed out. With nothing selected this
                    // check makes a tap do nothing.
                    if (selectedMessages.isNotEmpty()) {
                        onForwardMulti(selectedMessages.toList())
                    }
                },
                color = if (messageSelectionEnabled) Color(0xFF07c160) else Color(0xFFcccccc),
                fontSize = 14.sp
            )
            Text(
                text = "删除",
                modifier = Modifier.clickable {
                    if (messageSelectionEnabled) {
                        // The coroutine receives the selectedMessages and messages that were
                        // current at the tap. It does not block the click handler or the UI.
                        coroutineScope.launch {
                            deleteSelectedMessages(
                                localMessageRepo = localMessageRepo,
                                context = context,
                                selectedMessages = selectedMessages,
                                chat = chat,
                                messages = messages,
                                onMultiSelectModeChange = onMultiSelectModeChange,
                                onSelectedMessagesChange = onSelectedMessagesChange
                            )
                        }
                    }
                },
                color = if (messageSelectionEnabled) Color(0xFFff3b30) else Color(0xFFcccccc),
                fontSize = 14.sp
            )
        }
    } else {
        // 正常聊天模式下显示返回、标题、状态和更多入口。
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Inside the Box the back icon sits at the start and the title column sits at the
            // centre, so the title stays centred however wide the side icons are.
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "返回",
                modifier = Modifier.size(24.dp).clickable(onClick = onBack).align(Alignment.CenterStart),
                tint = Color.Unspecified
            )

            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // An empty user name falls back to "聊天", so the title line is never blank.
                Text(
                    text = chat.user.name.ifEmpty { "聊天" },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // The status line is left out when the status is empty. Only the exact text "在线"
                // is shown in green, and any other status is grey.
                if (friendStatus.isNotEmpty()) {
                    Text(
                        text = friendStatus,
                        fontSize = 12.sp,
                        color = if (friendStatus == "在线") Color(0xFF07c160) else Color(0xFF999999)
                    )
                }
            }

            // Opens the friend detail for chat.user, always passing an empty string as the second
            // argument.
            Icon(
                painter = painterResource(R.drawable.ic_more),
                contentDescription = "更多",
                modifier = Modifier.size(24.dp)
                    .clickable { onFriendDetail(chat.user, "") }
                    .align(Alignment.CenterEnd),
                tint = Color.Unspecified
            )
        }
    }
}
