/*
 * Draws one private-chat message and routes its gestures to the caller's callbacks. Recalled and
 * system messages return early with a centred grey line. Every other message becomes a row with an
 * optional selection checkbox, the sender's avatar on the left for others or on the right for the
 * user, a bubble chosen by MessageType, an upload-status line and a block hint. One pointerInput
 * modifier, press, is attached to whichever bubble is drawn and chooses between tap and long-press
 * handling. The only local state is showMenu: a long press sets it, and every menu item clears it
 * before calling its callback.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.chatapp.R
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.data.UploadStatus
import com.example.chatapp.data.User
import com.example.chatapp.ui.components.CardMessageBubble
import com.example.chatapp.ui.components.CircularCheckBox
import com.example.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 私聊中的一条消息：撤回提示（自己的文本消息可重新编辑）、系统消息，或头像加气泡。
 * 长按气泡弹出 复制/转发/撤回/多选/引用/删除；多选模式下点击切换选中。
 */
@Composable
fun MessageItem(
    message: Message,
    currentUserId: String,
    chatName: String,
    onImageClick: (Message) -> Unit,
    onBurnImageClick: (Message) -> Unit,
    onBurnedImageClick: (Message) -> Unit,
    onVoiceClick: (Message) -> Unit,
    onCopy: () -> Unit,
    onForward: () -> Unit,
    onRecall: () -> Unit,
    onMultiSelect: () -> Unit,
    onQuote: () -> Unit,
    onDelete: () -> Unit,
    onReEdit: (String) -> Unit,
    onRetryUpload: (Message) -> Unit,
    onDeleteFailed: (Message) -> Unit,
    isSelected: Boolean,
    isInMultiSelectMode: Boolean,
    onToggleSelect: () -> Unit,
    onFriendClick: (User, String) -> Unit,
    onGroupClick: (String) -> Unit,
    onPostClick: (String) -> Unit,
    coroutineScope: CoroutineScope
) {
    val context = LocalContext.current
    var showMenu by remember { mutableStateOf(false) }
    // Either the flag or a matching sender id is enough to treat the message as the user's own,
    // which aligns it right and offers recall.
    val isSelf = message.isSelf || message.senderId == currentUserId

    if (message.isRecalled) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.Center) {
            Text("该消息已被撤回", fontSize = 12.sp, color = Color(0xFF999999))
            // 自己撤回的文本消息可重新编辑：原文在 recalledContent（服务器只发给发送者），没有时仍在 content 中
            if (isSelf && message.type == MessageType.TEXT) {
                Text(" 重新编辑", fontSize = 12.sp, color = Color(0xFF07C160), modifier = Modifier.clickable { onReEdit(message.recalledContent.ifEmpty { message.content }) })
            }
        }
        // Returning here means a recalled message never shows its bubble, menu or upload status;
        // system messages below are handled the same way.
        return
    }
    if (message.type == MessageType.SYSTEM) {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text(message.content, fontSize = 12.sp, color = Color(0xFF999999))
        }
        return
    }

    // 多选模式下点击切换选中。否则长按：未焚的阅后即焚图片开始查看，其余弹出菜单；
    // 点击：图片/视频预览、已焚提示、语音播放、名片/群名片/帖子
    val press = Modifier.pointerInput(isInMultiSelectMode, message.id, message) {
        // pointerInput restarts its block whenever a key changes. Keying on the mode and the
        // message means the gesture lambdas see the current mode and message flags, not the ones
        // captured when the block first ran.
        detectTapGestures(
            onLongPress = {
                if (!isInMultiSelectMode) {
                    // In multi-select mode a long press does nothing. Otherwise a burn-after-read
                    // image that is not yet burned is opened for viewing, so it never shows the
                    // menu; every other message opens the menu.
                    if (message.type == MessageType.IMAGE && message.isBurnAfterRead && !message.isBurned) onBurnImageClick(message)
                    else showMenu = true
                }
            },
            onTap = {
                if (isInMultiSelectMode) onToggleSelect()
                else when (message.type) {
                    // Taps do nothing on a burn-after-read image that is not yet burned, so it
                    // opens only by long press; a burned one calls onBurnedImageClick.
                    MessageType.IMAGE -> if (!message.isBurnAfterRead) onImageClick(message) else if (message.isBurned) onBurnedImageClick(message)
                    // Video taps reuse onImageClick for preview.
                    MessageType.VIDEO -> onImageClick(message)
                    MessageType.VOICE -> onVoiceClick(message)
                    // 个人名片先按 id 查到用户再打开资料页
                    MessageType.CARD -> message.cardMessage?.let { coroutineScope.launch { openCardFriend(it, onFriendClick, context) } }
                    // For group cards and post shares the card's userId field is passed on as the
                    // identifier; a null cardMessage makes the tap a no-op.
                    MessageType.GROUP_CARD -> message.cardMessage?.let { onGroupClick(it.userId) }
                    MessageType.POST_SHARE -> message.cardMessage?.let { onPostClick(it.userId) }
                    else -> Unit
                }
            }
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (isInMultiSelectMode) {
            // The checkbox has its own clickable, so selection can be toggled without touching the
            // bubble.
            Box(modifier = Modifier.size(24.dp).clickable { onToggleSelect() }, contentAlignment = Alignment.Center) {
                CircularCheckBox(checked = isSelected)
            }
            Spacer(Modifier.width(8.dp))
        }
        if (!isSelf) {
            NetworkAvatar(
                avatarUrl = message.senderAvatar, name = message.senderName.ifEmpty { chatName }, size = 40,
                modifier = Modifier.clickable {
                    // In multi-select mode the avatar toggles selection instead of opening a
                    // profile. Otherwise the sender is opened, with chatName used when senderName
                    // is empty and an empty string as the second argument.
                    if (isInMultiSelectMode) onToggleSelect()
                    else onFriendClick(User(message.senderId, message.senderName.ifEmpty { chatName }, message.senderAvatar), "")
                }
            )
            Spacer(Modifier.width(8.dp))
        }
        // Bubbles are capped at 260dp wide and aligned to the sender's side.
        Column(modifier = Modifier.widthIn(max = 260.dp), horizontalAlignment = if (isSelf) Alignment.End else Alignment.Start) {
            Box {
                when (message.type) {
                    MessageType.IMAGE -> Box(modifier = press) {
                        // Burn-after-read images never draw the picture here, only a 108dp
                        // placeholder whose icon and hint depend on isBurned.
                        if (message.isBurnAfterRead) {
                            Surface(modifier = Modifier.size(108.dp), shape = RoundedCornerShape(12.dp), color = Color(0xFF333333)) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                    Image(painterResource(if (message.isBurned) R.drawable.ic_burn_read_off else R.drawable.ic_burn_read), "阅后即焚", Modifier.size(40.dp))
                                    Text(if (message.isBurned) "已焚毁" else "长按查看", color = Color.White, fontSize = 12.sp)
                                }
                            }
                        } else {
                            // A non-empty localImagePath is loaded in preference to the URL in
                            // content.
                            AsyncImage(
                                model = message.localImagePath.ifEmpty { message.content }, contentDescription = "图片",
                                modifier = Modifier.size(150.dp)
                            )
                        }
                    }
                    // A null cardMessage draws nothing for these three types. onClick is empty
                    // because taps are already handled by the press modifier.
                    MessageType.CARD, MessageType.GROUP_CARD, MessageType.POST_SHARE -> message.cardMessage?.let { card ->
                        CardMessageBubble(
                            modifier = press, userId = card.userId, name = card.name, avatar = card.avatar,
                            subtitle = when (message.type) { MessageType.GROUP_CARD -> "群聊"; MessageType.POST_SHARE -> "帖子"; else -> "个人名片" },
                            onClick = {}
                        )
                    }
                    else -> Surface(
                        modifier = press,
                        shape = RoundedCornerShape(8.dp),
                        color = if (isSelf) Color(0xFF95EC69) else Color.White
                    ) {
                        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                            // The quoted excerpt is drawn above the text only when quoteMessage is
                            // set.
                            if (message.quoteMessage != null) MessageQuoteContent(message, isSelf, chatName)
                            Text(
                                text = when (message.type) {
                                    // Voice content is split on "|" and the second field is shown
                                    // before ″. E.g. "a.amr|12" → "[语音] 12″", while content
                                    // without "|" gives "[语音] ″".
                                    MessageType.VOICE -> "[语音] ${message.content.split("|").getOrNull(1) ?: ""}″"
                                    MessageType.VIDEO -> "[视频]"
                                    else -> message.content
                                },
                                fontSize = 16.sp, color = Color.Black
                            )
                        }
                    }
                }
                // Sharing the bubble's Box anchors the menu next to the bubble. Copy appears only
                // for text and Recall only for the user's own messages; the other four items
                // always appear.
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    if (message.type == MessageType.TEXT) DropdownMenuItem(text = { Text("复制") }, onClick = { showMenu = false; onCopy() })
                    DropdownMenuItem(text = { Text("转发") }, onClick = { showMenu = false; onForward() })
                    if (isSelf) DropdownMenuItem(text = { Text("撤回") }, onClick = { showMenu = false; onRecall() })
                    DropdownMenuItem(text = { Text("多选") }, onClick = { showMenu = false; onMultiSelect() })
                    DropdownMenuItem(text = { Text("引用") }, onClick = { showMenu = false; onQuote() })
                    DropdownMenuItem(text = { Text("删除") }, onClick = { showMenu = false; onDelete() })
                }
            }
            when (message.uploadStatus) {
                // uploadProgress is a fraction: 0.427 × 100 = 42.7, and toInt truncates that to
                // 42%.
                UploadStatus.UPLOADING -> Text("上传中 ${(message.uploadProgress * 100).toInt()}%", fontSize = 11.sp, color = Color(0xFF999999))
                // A failed upload offers resend and delete, and each passes the message to its
                // callback.
                UploadStatus.FAILED -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(R.drawable.ic_resend), "重发", Modifier.size(20.dp).clickable { onRetryUpload(message) }, tint = Color.Unspecified)
                    Text("删除", fontSize = 12.sp, color = Color(0xFFFF3B30), modifier = Modifier.padding(start = 8.dp).clickable { onDeleteFailed(message) })
                }
                UploadStatus.NONE -> Unit
            }
            // The hint under the bubble is shown only when isBlocked is set.
            if (message.isBlocked) {
                Text(message.blockHint, fontSize = 11.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 2.dp))
            }
        }
        if (isSelf) {
            Spacer(Modifier.width(8.dp))
            // The user's own avatar has no click handler and uses 我 as its name when senderName is
            // empty.
            NetworkAvatar(avatarUrl = message.senderAvatar, name = message.senderName.ifEmpty { "我" }, size = 40)
        }
    }
}
