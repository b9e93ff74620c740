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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import coil.compose.AsyncImage
import com.example.chatapp.R
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.data.UploadStatus
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.SessionManager
import com.example.chatapp.ui.components.CardMessageBubble
import com.example.chatapp.ui.components.CircularCheckBox
import com.example.chatapp.ui.components.NetworkAvatar
import com.example.chatapp.ui.components.VoiceWaveAnimation
import com.example.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one group chat row. A recalled notice takes priority over everything, then system text;
 * only after that comes the normal avatar-and-bubble layout. Own messages are right-aligned with
 * the avatar after the bubble, and others are left-aligned with the avatar before it.
 */
@Composable
fun GroupMessageItem(
    message: Message,
    senderName: String,
    onBurnImageClick: (Message) -> Unit = {},
    onBurnedImageClick: (Message) -> Unit = {},
    onMediaClick: (Message) -> Unit = {},
    onOpenMenu: (Message) -> Unit = {},
    onCopy: () -> Unit = {},
    onForward: () -> Unit = {},
    onRecall: () -> Unit = {},
    onMultiSelect: () -> Unit = {},
    onQuote: () -> Unit = {},
    onDelete: () -> Unit = {},
    onEditRecalled: (String) -> Unit = {},
    onRetryUpload: (Message) -> Unit = {},
    onDeleteMessage: (Message) -> Unit = {},
    isSelected: Boolean = false,
    isMultiSelectMode: Boolean = false,
    onSelectToggle: () -> Unit = {},
    onFriendDetail: (User, String) -> Unit = { _, _ -> },
    onGroupCardClick: (String) -> Unit = {},
    onPostDetail: (String) -> Unit = {},
    scope: CoroutineScope? = null
) {
    // Menu visibility is per-item state. It is set by long-press in any bubble and cleared only by
    // the popup's dismiss.
    var showMenu by remember { mutableStateOf(false) }
    val defaultScope = rememberCoroutineScope()
    val coroutineScope = remember { scope ?: defaultScope }
    // Either condition marks the message as the user's own: a matching session user id, or the
    // isSelf flag, for example on a locally created message.
    val isSelf = message.senderId == SessionManager.userId || message.isSelf
    val context = LocalContext.current

    // 撤回状态拦截
    if (message.isRecalled) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "该消息已被撤回",
                fontSize = 12.sp,
                color = Color(0xFF999999)
            )
            // 如果是自己发的消息撤回的，提供重新编辑
            if (isSelf) {
                // recalledAt is preferred, and an empty value falls back to sendTime. The
                // three-minute window is then measured from the send time, which can hide the link
                // sooner than expected.
                val recallTime = if (message.recalledAt.isNotEmpty()) message.recalledAt else message.sendTime
                val date = TimeFormat.parseTime(recallTime)
                // If neither time string parses, the difference becomes Long.MAX_VALUE, so the
                // 180_000 ms check fails and the re-edit link stays hidden rather than shown with
                // no time limit.
                val timeDiff = if (date != null) System.currentTimeMillis() - date.time else Long.MAX_VALUE

                // 3分钟=180000毫秒，且仅限文本消息
                if (timeDiff <= 180_000 && message.type == MessageType.TEXT) {
                    Text(
                        text = " 重新编辑",
                        fontSize = 12.sp,
                        color = Color(0xFF07C160),
                        modifier = Modifier.clickable {
                            // The text restored for editing is recalledContent, falling back to
                            // content when it is empty, so the caller always gets a string,
                            // possibly empty.
                            val content = message.recalledContent.ifEmpty { message.content }
                            onEditRecalled(content)
                        }
                    )
                }
            }
        }
        // Returning here also skips the Popup block at the end, so a recalled message can never
        // show the action menu, even if showMenu was true before the recall arrived.
        return // 已撤回的消息直接 return，不再渲染下方的气泡
    }
    // 系统消息渲染
    if (message.type == MessageType.SYSTEM) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = message.content,
                fontSize = 12.sp,
                color = Color(0xFF999999)
            )
        }
        return
    }
    // With Arrangement.End for own messages, children still run in the order checkbox, bubble,
    // avatar, so the checkbox stays leftmost of the group.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // 多选checkbox — 仅点击checkbox区域切换选中
        if (isMultiSelectMode) {
            // Only the 24 dp box around the checkbox toggles selection here. The avatar and bubble
            // get their own tap handlers below.
            Box(modifier = Modifier.size(24.dp).clickable(true) { onSelectToggle() }, contentAlignment = Alignment.Center) {
                CircularCheckBox(checked = isSelected)
            }
            Spacer(Modifier.width(8.dp))
        }
        // 对方头像（非自己发的）— 多选模式下点击切换选中，否则查看名片
        if (!isSelf) {
            // In multi-select mode, a tap on the avatar toggles selection instead of opening the
            // sender's profile.
            val avatarClickModifier = if (isMultiSelectMode) {
                Modifier.pointerInput(message.id) {
                    detectTapGestures(onTap = { onSelectToggle() })
                }
            } else {
                Modifier.clickable {
                    // The senderName argument wins over the name stored on the message.
                    // message.senderName is used only when the argument is empty.
                    onFriendDetail(User(message.senderId, senderName.ifEmpty { message.senderName }, message.senderAvatar), "")
                }
            }
            NetworkAvatar(
                avatarUrl = message.senderAvatar,
                name = senderName.ifEmpty { message.senderName },
                size = 36,
                modifier = Modifier.padding(top = 4.dp).then(avatarClickModifier)
            )
            Spacer(Modifier.width(8.dp))
        }

        // 消息气泡区域 — 多选模式下点击切换选中
        val bubbleClickModifier = if (isMultiSelectMode) {
            Modifier.pointerInput(message.id) {
                detectTapGestures(onTap = { onSelectToggle() })
            }
        } else Modifier

        // Bubbles are capped at 280 dp wide. Shorter content wraps to its own width.
        Column(
            modifier = Modifier.widthIn(max = 280.dp).then(bubbleClickModifier),
            horizontalAlignment = if (isSelf) Alignment.End else Alignment.Start
        )
        {
            // The name label shows only on others' messages and only when a non-empty senderName
            // was passed. There is no fallback to message.senderName here.
            if (!isSelf && senderName.isNotEmpty()) {
                Text(
                    text = senderName,
                    fontSize = 12.sp,
                    color = Color(0xFF666666),
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }

            // 获取上传状态
            val uploadStatus = message.uploadStatus
            val isUploading = uploadStatus == UploadStatus.UPLOADING
            val isFailed = uploadStatus == UploadStatus.FAILED

            // 只有非上传中的消息（或者非图片/视频消息），才用 content 字段渲染气泡
            val shouldRenderContentBubble = !(isUploading || isFailed) || (message.type != MessageType.IMAGE && message.type != MessageType.VIDEO)
            if(shouldRenderContentBubble){
                when (message.type) {
                    MessageType.IMAGE -> {
                        // The content is compared to this exact marker string. Any other content
                        // is treated as an image URL and handed to AsyncImage.
                        if (message.content == "[图片违规]") {
                            Surface(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp).width(126.dp).aspectRatio(1f)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onMediaClick(message)
                                            }
                                        )
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFFF5F5F5)
                            ) { Text( " 图片违规") }
                        } else if (message.isBurnAfterRead && message.isBurned) {
                            // 已阅即焚：已经看过的图片
                            Surface(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp).width(108.dp).aspectRatio(1f)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onBurnedImageClick(message)
                                            }
                                        )
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = if(isSelf) Color(0xFF95EC69) else Color.White
                            ) { Text("已阅即焚") }
                        } else if (message.isBurnAfterRead) {
                            // 未看过的已阅即焚图片
                            Surface(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp).width(108.dp).aspectRatio(1f)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onBurnImageClick(message)
                                            }
                                        )
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = if(isSelf) Color(0xFF95EC69) else Color.White
                            ) { Text("点击查看") }
                        } else {
                            // 普通图片：Content 都是网络 URL
                            Surface(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp).width(126.dp).aspectRatio(1f)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onMediaClick(message)
                                            }
                                        )
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = Color.Transparent
                            ) { AsyncImage(model = message.content, contentDescription = "图片", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                        }
                    }
                    MessageType.VIDEO -> {
                        // The same exact-match rule applies to video. Any other content is parsed
                        // as "videoUrl|thumbUrl".
                        if (message.content == "[视频违规]") {
                            Surface(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp).width(126.dp)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onMediaClick(message)
                                            }
                                        )
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFFF5F5F5)
                            ) { Text( " 视频违规") }
                        } else {
                            // 视频消息：Content 都是网络 URL|Thumb
                            val (videoUrl, thumbUrl) = message.content.split("|").let {
                                it.getOrNull(0) to (it.getOrNull(1) ?: "")
                            }
                            Surface(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp).width(126.dp)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onMediaClick(message)
                                            }
                                        )
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = Color.Black
                            ) {
                                Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
                                    // The thumbnail is drawn first and the play icon after it, so
                                    // the icon stays on top of the image.
                                    if (thumbUrl.isNotEmpty()) AsyncImage(model = thumbUrl, contentDescription = "视频缩略图", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                    Icon(painterResource(android.R.drawable.ic_media_play), "播放", Modifier.size(48.dp), tint = Color.White)
                                }
                            }
                        }
                    }
                    MessageType.VOICE -> {
                        // 格式: audioUrl|duration
                        val voiceParts = message.content.split("|")
                        val voiceUrl = voiceParts.getOrNull(0) ?: ""
                        val duration = voiceParts.getOrNull(1)?.toIntOrNull() ?: 0
                        // 语音波形动画状态
                        val isPlayingState = remember { mutableStateOf(false) }
                        val isPlaying by isPlayingState
                        val playProgressState = remember { mutableStateOf(0) } // 播放进度（秒）
                        val playProgress by playProgressState
                        // This local scope shadows the scope parameter. togglePlay gets a
                        // rememberCoroutineScope, which is cancelled when this voice bubble leaves
                        // composition.
                        val scope = rememberCoroutineScope()
                        // remember keeps the repository lookup from running again on every
                        // recomposition of this bubble.
                        val repository = remember { LocalMessageRepository.getInstance(context) }
                        Surface(
                            modifier = Modifier.padding(start = if (isSelf) 8.dp else 0.dp, end = if (isSelf) 0.dp else 8.dp)
                                .width(minOf(duration * 4 + 120, 240).dp)
                                .height(40.dp)
                                .pointerInput(isMultiSelectMode) {
                                    detectTapGestures(
                                        onLongPress = { if (!message.isRecalled) showMenu = true },
                                        onTap = {
                                            if (isMultiSelectMode) onSelectToggle()
                                            else togglePlay(scope, isPlayingState, playProgressState, repository, message, voiceUrl)
                                        }
                                    )
                                },
                            shape = RoundedCornerShape(20.dp),
                            color = if (isSelf) Color(0xFF95EC69) else Color.White
                        ) {
                            Row(
                                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // 播放中显示波形动画，否则显示播放图标
                                if (isPlaying) {
                                    // 波形动画
                                    VoiceWaveAnimation(color = if (isSelf) Color.White else Color(0xFF666666))
                                } else {
                                    Icon(painterResource(android.R.drawable.ic_media_play), "播放",
                                        Modifier.size(20.dp), tint = if (isSelf) Color.White else Color(0xFF666666))
                                }
                                // 剩余时长
                                val remaining = if (isPlaying) {
                                    (duration - playProgress).coerceAtLeast(0)
                                } else duration
                                Text("${remaining}″", color = Color.Black, fontSize = 14.sp, modifier = Modifier.padding(start = 8.dp))
                            }
                        }
                    }
                    MessageType.CARD -> {
                        val card = message.cardMessage
                        // A card message with no cardMessage renders nothing in the bubble area,
                        // though the avatar and name label still show.
                        if (card != null) {
                            val cardScope = rememberCoroutineScope()
                            CardMessageBubble(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else cardScope.launch { onFriendDetail(User(card.userId, card.name, card.avatar), "") }
                                            }
                                        )
                                    },
                                userId = card.userId,
                                name = card.name,
                                avatar = card.avatar,
                                onClick = {}
                            )
                        }
                    }
                    // The card's userId field is what is passed on as the group identifier.
                    MessageType.GROUP_CARD -> {
                        val card = message.cardMessage
                        if (card != null) {
                            CardMessageBubble(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onGroupCardClick(card.userId)
                                            }
                                        )
                                    },
                                userId = card.userId,
                                name = card.name,
                                avatar = card.avatar,
                                subtitle = "群聊",
                                onClick = {}
                            )
                        }
                    }
                    // For a shared post, the card's userId field is what is passed on as the post
                    // identifier.
                    MessageType.POST_SHARE -> {
                        val card = message.cardMessage
                        if (card != null) {
                            CardMessageBubble(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onPostDetail(card.userId)
                                            }
                                        )
                                    },
                                userId = card.userId,
                                name = card.name,
                                avatar = card.avatar,
                                subtitle = "帖子",
                                onClick = {}
                            )
                        }
                    }
                    else -> {
                        // TEXT 和其他消息类型：气泡样式 — 长按弹出菜单
                        val bubbleShape = if (isSelf) RoundedCornerShape(16.dp, 16.dp, 0.dp, 16.dp) else RoundedCornerShape(16.dp, 16.dp, 16.dp, 0.dp)
                        Surface(
                            modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp)
                                .pointerInput(isMultiSelectMode) {
                                    // A text bubble has no tap action outside multi-select. Only
                                    // long-press opens the menu.
                                    detectTapGestures(
                                        onLongPress = { if (!message.isRecalled) showMenu = true },
                                        onTap = { if (isMultiSelectMode) onSelectToggle() }
                                    )
                                },
                            shape = bubbleShape,
                            color = if (isSelf) Color(0xFF95EC69) else Color.White
                        ) {
                            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                horizontalAlignment = Alignment.Start) {
                                // The quoted block appears only when quoteMessage is non-null,
                                // above the message's own text in the same bubble.
                                if (message.quoteMessage != null) {
                                    Surface(color = Color(if (isSelf) 0xFF05A050 else 0xFFF0F0F0),
                                        shape = RoundedCornerShape(6.dp)) {
                                        Text(message.quoteMessage.toString())
                                    }
                                }
                                Text(message.content, color = Color.Black, fontSize = 16.sp, lineHeight = 22.sp)
                            }
                        }
                    }
                }
            } else {
                // 上传中或上传失败的占位 UI
                val isImage = message.type == MessageType.IMAGE
                // Which local path is used follows only from the type. Anything that is not IMAGE
                // reads localVideoPath.
                val filePath = if (isImage) message.localImagePath else message.localVideoPath
                val thumbPath = message.localThumbnailPath

                Column(modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp)) {
                    Surface(
                        modifier = Modifier.width(126.dp).aspectRatio(1f),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.Black
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // 展示本地文件的预览图
                            if (!isImage && thumbPath.isNotEmpty()) {
                                AsyncImage(
                                    model = thumbPath,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                    alpha = 0.85f
                                )
                            } else if (isImage && filePath.isNotEmpty()) {
                                AsyncImage(
                                    model = filePath,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                    alpha = 0.85f
                                )
                            } else {
                                Image(
                                    painter = painterResource(id = R.drawable.ic_media_image),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                    alpha = 0.60f
                                )
                            }

                            // 上传进度遮罩层
                            if (isUploading) {
                                Box(
                                    modifier = Modifier.size(60.dp).background(Color(0x80000000), RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                                        // uploadProgress is a 0..1 fraction. The label truncates,
                                        // so 0.42 shows "42%" and 0.999 shows "99%".
                                        CircularProgressIndicator(progress = message.uploadProgress, modifier = Modifier.size(28.dp), color = Color.White, strokeWidth = 3.dp)
                                        Spacer(Modifier.height(2.dp))
                                        Text(text = "${(message.uploadProgress * 100).toInt()}%", color = Color.White, fontSize = 10.sp)
                                    }
                                }
                            }

                            // 上传失败重试按钮
                            if (isFailed) {
                                Box(
                                    modifier = Modifier.size(60.dp).background(Color(0x80000000), RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                                        Icon(
                                            painterResource(id = R.drawable.ic_resend),
                                            contentDescription = "重试",
                                            modifier = Modifier.size(24.dp).clickable { onRetryUpload(message) },
                                            tint = Color.White
                                        )
                                        Spacer(Modifier.height(2.dp))
                                        Text(text = "重试", color = Color.White, fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                    }
                    // The failure row sits below the tile, outside the black Surface, so the
                    // delete action stays usable whatever the tile shows.
                    if (isFailed) {
                        Row(
                            modifier = Modifier.wrapContentWidth().padding(top = 4.dp),
                            horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            val reason = message.uploadFailReason
                            // An empty failure reason falls back to the generic "send failed, tap
                            // to retry" text.
                            Text(
                                text = if (reason.isEmpty()) "发送失败，点击重试" else reason,
                                color = Color(0xFFFF3B30),
                                fontSize = 11.sp,
                                modifier = Modifier.padding(end = 8.dp)
                            )
                            Text(
                                text = "删除",
                                color = Color(0xFFFF3B30),
                                fontSize = 12.sp,
                                modifier = Modifier.clickable {
                                    onDeleteMessage(message)
                                }.padding(horizontal = 8.dp)
                            )
                        }
                    }
                }
            }

        }

        // 自己头像
        if (isSelf) {
            Spacer(Modifier.width(8.dp))
            NetworkAvatar(
                avatarUrl = message.senderAvatar,
                name = senderName.ifEmpty { message.senderName },
                size = 36,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
    // 根据 showMenu 弹出操作菜单
    if (showMenu) {
        Popup(
            alignment = Alignment.Center,
            onDismissRequest = { showMenu = false }
        ) {
            // Only the dismiss lambda resets showMenu. The action callbacks are passed through
            // unchanged, so choosing one does not by itself set showMenu to false.
            GroupMessageActionMenu(message, {
                showMenu = false
            }, onCopy, onForward, onRecall, onMultiSelect, onQuote, onDelete)
        }
    }
}

/**
 * A horizontal action menu for one message. Copy appears only for TEXT messages; forward, recall,
 * multi-select, quote and delete are always offered.
 */
@Composable
fun GroupMessageActionMenu(
    message: Message,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onForward: () -> Unit,
    onRecall: () -> Unit,
    onMultiSelect: () -> Unit,
    onQuote: () -> Unit,
    onDelete: () -> Unit
) {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp)
            .background(Color(0xFF4C4C4C), RoundedCornerShape(8.dp))
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Copy is limited to text because only TEXT content is plain readable text. Other types
        // store URLs or "url|extra" strings.
        if (message.type == MessageType.TEXT) {
            Column(
                modifier = Modifier.clickable { onCopy() }.padding(horizontal = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painterResource(R.drawable.ic_copy), "复制", modifier = Modifier.size(20.dp))
                Text(text = "复制", color = Color.White, fontSize = 12.sp)
            }
        }
        Column(
            modifier = Modifier.clickable { onForward() }.padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.ic_forward), "转发", modifier = Modifier.size(20.dp))
            Text(text = "转发", color = Color.White, fontSize = 12.sp)
        }
        Column(
            modifier = Modifier.clickable { onRecall() }.padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.ic_revert), "撤回", modifier = Modifier.size(20.dp))
            Text(text = "撤回", color = Color.White, fontSize = 12.sp)
        }
        Column(
            modifier = Modifier.clickable { onMultiSelect() }.padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.ic_multi_select), "多选", modifier = Modifier.size(20.dp))
            Text(text = "多选", color = Color.White, fontSize = 12.sp)
        }
        Column(
            modifier = Modifier.clickable { onQuote() }.padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.ic_quote), "引用", modifier = Modifier.size(20.dp))
            Text(text = "引用", color = Color.White, fontSize = 12.sp)
        }
        Column(
            modifier = Modifier.clickable { onDelete() }.padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.ic_delete), "删除", modifier = Modifier.size(20.dp))
            Text(text = "删除", color = Color.White, fontSize = 12.sp)
        }
    }
}
