/*
 * Runs the customer-service chat screen and moves text, image and video messages between the UI
 * and UserRepository. The composable keeps the message list as snapshot state. A first load and a
 * 5-second poll rebuild that list from the server, while a text send inserts a temporary entry and
 * then swaps it for the server copy or removes it. Videos go through top-level helpers that add an
 * uploading placeholder, write it to LocalMessageRepository, upload on GlobalScope and post
 * progress, success or failure back to the same list by message id. MessageBubble picks a layout
 * from upload status and the content string, where a video is a URL, optionally followed by "|"
 * and a cover URL.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.example.chatapp.R
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.data.UploadStatus
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.util.TimeFormat
import com.example.chatapp.util.uploadVideoWithProgress
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All screen state is held with remember, so the list, flags and ids last only as long as this
 * composition. The only way out is onBack, which the "返回" label in the top bar calls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerServiceScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The single list behind the LazyColumn. The first load, the poll, the text send and the video
    // helpers all change it. The helpers find entries by id and replace them in place, so an
    // updated message keeps its position.
    val messageList = remember { mutableStateListOf<Message>() }
    var inputText by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    // Id of the newest server message that a full load has seen. The poll compares against it to
    // decide whether to rebuild the list. An empty server list stores the empty string.
    var lastMessageId by remember { mutableStateOf("") }
    var showMediaPicker by remember { mutableStateOf(false) }
    // When this is non-null, the dialog at the end of the screen is shown. A tap on a video bubble
    // sets it, and dismissing or tapping the dialog clears it.
    var previewUrl by remember { mutableStateOf<String?>(null) }

    // 客服是否在线
    var isAdminOnline by remember { mutableStateOf(false) }
    // This label and the offline flag are shown until the first successful status response
    // arrives.
    var adminName by remember { mutableStateOf("客服") }

    // 软键盘控制：发送消息后自动收起键盘，点击空白处也收起
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }

    // 轮询客服在线状态：每 30 秒查询一次
    LaunchedEffect(Unit) {
        // The loop ends only when the effect's coroutine is cancelled as the screen leaves
        // composition. An error or a non-success result keeps the previous name and flag, and the
        // next try comes 30 seconds later.
        while (true) {
            try {
                val result = UserRepository.getAdminStatus()
                if (result is Result.Success) {
                    isAdminOnline = result.data.isOnline
                    adminName = result.data.adminName
                }
            } catch (_: Exception) {}
            delay(30_000)
        }
    }

    // 上传中的消息 ID 集合
    val pendingUploadIds = remember { mutableStateListOf<String>() }

    // 加载消息列表；silent 为 true 时不显示 loading 和错误提示
    suspend fun fetchMessages(silent: Boolean) {
        // isLoading is set before the request and cleared as soon as it returns. Silent callers,
        // such as the refresh after a send, never touch it.
        if (!silent) isLoading = true
        try {
            val result = UserRepository.listChatMessages()
            if (!silent) isLoading = false
            if (result is Result.Success) {
                val serverMessages = result.data?.messages ?: emptyList()
                // The list is rebuilt from scratch. After this step it holds exactly the server
                // messages in server order, or only the welcome entry.
                messageList.clear()
                // An empty history shows a made-up greeting with id "welcome", a blank time and
                // isSelf false. It exists only on the client.
                if (serverMessages.isEmpty()) {
                    messageList.add(
                        Message(
                            id = "welcome",
                            content = "您好，我是在线客服，有什么可以帮您？\n\n您可以直接输入您的问题，我会尽快为您解答。",
                            senderId = "service",
                            sendTime = "",
                            isSelf = false
                        )
                    )
                } else {
                    // The sender "user" maps to senderId "me" with isSelf true. Any other value,
                    // null included, maps to "service". Null fields become "". The try around each
                    // item lets one bad entry be skipped without losing the rest.
                    serverMessages.forEach { dto ->
                        try {
                            messageList.add(Message(
                                id = dto?.id ?: "",
                                content = dto?.content ?: "",
                                senderId = if (dto?.sender == "user") "me" else "service",
                                sendTime = dto?.send_time ?: "",
                                isSelf = dto?.sender == "user"
                            ))
                        } catch (_: Exception) {}
                    }
                }
                // The value comes from the raw server list, so the welcome entry never becomes the
                // last id. An empty list yields "".
                lastMessageId = serverMessages.lastOrNull()?.id ?: ""
            } else {
                // A non-success result shows the Error message, or a generic fallback when the
                // result is not an Error or its message is null.
                if (!silent) Toast.makeText(context, (result as? Result.Error)?.message ?: "获取失败", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Exceptions from the request or from the mapping end up here. Silent callers get no
            // feedback.
            if (!silent) Toast.makeText(context, "加载消息失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // 首次加载（带 loading），先标记已读
    LaunchedEffect(Unit) {
        // The chat is marked read before the first load. A failure here is swallowed so the load
        // still runs.
        try {
            UserRepository.markServiceChatRead()
        } catch (_: Exception) {}
        // This is the only call that shows the loading flag and error toasts.
        fetchMessages(silent = false)
    }

    // 轮询刷新消息：每 5 秒检查一次服务端是否有新消息
    LaunchedEffect(Unit) {
        // 跳过首次加载（已有 LaunchedEffect(Unit) 初始加载）
        delay(5000)
        while (true) {
            try {
                val result = UserRepository.listChatMessages()
                if (result is Result.Success) {
                    val serverMessages = result.data?.messages ?: emptyList()
                    val newLastId = serverMessages.lastOrNull()?.id ?: ""
                    // The list is reloaded only when the newest id changes and the server returned
                    // something. For example, last seen "a9" with the server now ending in "b2"
                    // triggers a rebuild. An empty response never clears the list, and edits to
                    // older messages under the same last id are not picked up.
                    if (newLastId != lastMessageId && serverMessages.isNotEmpty()) {
                        // 有新消息，重新加载列表
                        messageList.clear()
                        serverMessages.forEach { dto ->
                            try {
                                messageList.add(Message(
                                    id = dto?.id ?: "",
                                    content = dto?.content ?: "",
                                    senderId = if (dto?.sender == "user") "me" else "service",
                                    sendTime = dto?.send_time ?: "",
                                    isSelf = dto?.sender == "user"
                                ))
                            } catch (_: Exception) {}
                        }
                        // The id is stored right after the rebuild so the next tick compares
                        // against the new tail. If the mark-read call below throws, the outer
                        // catch swallows it, and the list and id stay updated.
                        lastMessageId = newLastId
                        // 自动标记已读
                        UserRepository.markServiceChatRead()
                    }
                }
            } catch (_: Exception) {
                // 静默忽略轮询错误
            }
            // Each tick waits 5 seconds after the previous request finishes, so slow responses
            // stretch the interval instead of overlapping.
            delay(5000)
        }
    }

    // 消息数量变化时滚动到底部
    LaunchedEffect(messageList.size) {
        // The effect is keyed on size, so it restarts only when entries are added or removed.
        // Progress updates and status changes replace entries in place and do not scroll. The
        // guard avoids scrolling to index -1 on an empty list.
        if (messageList.isNotEmpty()) {
            listState.animateScrollToItem(messageList.size - 1)
        }
    }

    // 图片选择器（长按附加按钮触发）
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // A cancelled pick gives a null uri and leaves all state untouched.
            showMediaPicker = false
            // This work runs in the screen's coroutine scope, so it is cancelled if the screen
            // leaves composition.
            scope.launch {
                // A failed copy returns null and the pick is dropped with a toast. Upload and send
                // failures below are reported the same way.
                val file = uriToFile(context, uri) ?: run {
                    Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                try {
                    // An image is uploaded first. Its returned URL is then sent as ordinary
                    // message text, with no temporary entry. The image appears only after the
                    // silent refresh, and MessageBubble recognises it as an image by its URL
                    // suffix.
                    val uploadResult = UserRepository.uploadImage(file)
                    if (uploadResult is Result.Success) {
                        // Null data ends the flow with a toast.
                        val imageUrl = uploadResult.data ?: run {
                            Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show()
                            return@launch
                        }
                        val sendResult = UserRepository.sendChatMessage(imageUrl)
                        if (sendResult is Result.Success) {
                            // The refresh rebuilds the whole list, which brings in the new image
                            // message with its server id and time.
                            fetchMessages(silent = true)
                        } else {
                            // A failed send shows the Error message, or a generic fallback, and
                            // the uploaded URL is not kept.
                            Toast.makeText(context, (sendResult as? Result.Error)?.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // A failed upload shows the Error message, or a generic fallback, and no
                        // send is attempted.
                        Toast.makeText(context, (uploadResult as? Result.Error)?.message ?: "上传失败", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Exceptions from either the upload or the send land here, so one toast covers
                    // both steps.
                    Toast.makeText(context, "发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // 视频选择器（短按附加按钮触发）
    val videoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            showMediaPicker = false
            scope.launch {
                // The copy runs on the IO dispatcher. The ".mp4" default applies only when neither
                // the MIME type nor the file name gives an extension. A failed copy ends the pick
                // silently, with no toast, unlike the image path.
                val file = withContext(Dispatchers.IO) { uriToFile(context, uri, ".mp4") } ?: return@launch
                // "service_chat" is used only as the chatId of the local database row.
                // thumbnailPath is null here, so the cover upload step inside the helper is
                // skipped for videos picked on this screen.
                sendVideoWithUpload(
                    messageList = messageList,
                    pendingUploadIds = pendingUploadIds,
                    context = context,
                    serviceChatId = "service_chat",
                    refreshMessages = { fetchMessages(silent = true) },
                    videoFile = file,
                    thumbnailPath = null
                )
            }
        }
    }

    // 点击事件收起键盘
    Surface(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // A tap on the background hides the keyboard, clears focus and resets the
                // media-picker flag. Taps that children consume, such as clickable bubbles, do not
                // reach this handler.
                detectTapGestures(onTap = {
                    keyboardController?.hide()
                    focusManager.clearFocus()
                    showMediaPicker = false
                })
            },
        color = Color(0xFFEDEDED)
    ) {
        // The layout is a fixed top bar, a list that fills the remaining height, and an input bar.
        // The preview dialog is drawn outside this column.
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶部栏
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // 管理员在线状态导航栏
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This label is the screen's only back control and just calls onBack.
                    Text(
                        text = "返回",
                        modifier = Modifier
                            .clickable(onClick = onBack)
                            .padding(end = 12.dp),
                        color = Color(0xFF333333),
                        fontSize = 15.sp
                    )
                    Column {
                        // The name and the online text below come from the 30-second status poll.
                        Text(adminName, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = Color(0xFF333333))
                        Text(
                            text = if (isAdminOnline) "在线" else "离线",
                            fontSize = 12.sp,
                            color = if (isAdminOnline) Color(0xFF07C160) else Color.Gray
                        )
                    }
                }
            }
            // weight(1f) gives the list all the height left between the two bars.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The retry and delete callbacks capture this msg. Retry reads its local video and
                // cover paths, and delete uses its id. Both act on whatever entry has that id when
                // they run.
                items(messageList) { msg ->
                    MessageBubble(
                        msg = msg,
                        onRetryUpload = {
                            // 重试：重新上传视频
                            retryVideoUpload(
                                context = context,
                                messageList = messageList,
                                pendingUploadIds = pendingUploadIds,
                                refreshMessages = { fetchMessages(silent = true) },
                                failedMessage = msg
                            )
                        },
                        onDelete = {
                            removePendingMessage(messageList, pendingUploadIds, context, msg.id)
                        },
                        onPreview = { previewUrl = it }
                    )
                }
            }

            // 输入区域（+ 按钮：长按=图片，短按=视频）
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // 附加按钮：长按选图片，短按选视频
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFEBEEF5))
                            .pointerInput(Unit) {
                                // A short tap opens the picker filtered to video. A long press
                                // opens it filtered to images. Both launchers share the GetContent
                                // contract.
                                detectTapGestures(
                                    onTap = {
                                        // 短按：视频选择
                                        videoPickerLauncher.launch("video/*")
                                    },
                                    onLongPress = {
                                        // 长按：图片选择
                                        imagePickerLauncher.launch("image/*")
                                    }
                                )
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The content description names only the long-press action.
                        Image(
                            painter = painterResource(id = R.drawable.ic_media_picker),
                            contentDescription = "长按选图片",
                            modifier = Modifier.size(22.dp)
                        )
                    }

                    // This local function closes over the screen state. Both the keyboard Send
                    // action and the send button call it.
                    fun sendMessage() {
                        scope.launch {
                            // The keyboard is hidden even when the trimmed text is empty.
                            keyboardController?.hide()
                            val text = inputText.trim()
                            // Blank input does nothing more, so pressing the keyboard Send key on
                            // an empty field has no effect even though that path has no enabled
                            // check.
                            if (text.isNotEmpty()) {
                                isSending = true
                                // The temporary id is "pending_" followed by the current
                                // milliseconds, which is the same scheme the video placeholders
                                // use.
                                val tempMsg = Message(
                                    id = "pending_${System.currentTimeMillis()}",
                                    content = text,
                                    senderId = "me",
                                    sendTime = TimeFormat.nowString(),
                                    isSelf = true
                                )
                                // The message is shown right away, before the server answers.
                                messageList.add(tempMsg)
                                try {
                                    val result = UserRepository.sendChatMessage(text)
                                    // isSending is cleared before the result is checked. The
                                    // exception path clears it on its own.
                                    isSending = false
                                    if (result is Result.Success) {
                                        val serverMsg = result.data
                                        // The entry is looked up by its temporary id because the
                                        // poll may have rebuilt the list in the meantime. If it is
                                        // gone, idx is -1 and nothing is replaced.
                                        val idx = messageList.indexOfFirst { it.id == tempMsg.id }
                                        if (idx != -1) {
                                            // The server copy is mapped with the same sender rule
                                            // and null defaults as the list load.
                                            messageList[idx] = Message(
                                                id = serverMsg?.id ?: "",
                                                content = serverMsg?.content ?: "",
                                                senderId = if (serverMsg?.sender == "user") "me" else "service",
                                                sendTime = serverMsg?.send_time ?: "",
                                                isSelf = serverMsg?.sender == "user"
                                            )
                                        }
                                        // The input is cleared only on success, so text from a
                                        // failed send stays in the field for another try.
                                        inputText = ""
                                    } else {
                                        // The temporary entry is removed so that a failed send
                                        // leaves no trace in the list.
                                        messageList.remove(tempMsg)
                                        Toast.makeText(context, (result as? Result.Error)?.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                                    }
                                } catch (e: Exception) {
                                    messageList.remove(tempMsg)
                                    isSending = false
                                    Toast.makeText(context, "发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                    // The field is disabled while a send is in flight and grows to at most three
                    // lines.
                    OutlinedTextField(
                        value = inputText,
                        onValueChange = { inputText = it },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester),
                        placeholder = { Text("输入消息...") },
                        shape = RoundedCornerShape(20.dp),
                        maxLines = 3,
                        enabled = !isSending,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { sendMessage() })
                    )
                    // The enabled rule and the background color use the same condition, so a grey
                    // button always means it cannot be pressed.
                    IconButton(
                        onClick = { sendMessage() },
                        enabled = inputText.isNotBlank() && !isSending,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(if (inputText.isNotBlank() && !isSending) Color(0xFF667eea) else Color.LightGray)
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_send),
                            contentDescription = "发送",
                            modifier = Modifier.size(24.dp)
                        )
                    }
                }
            }
        }

        // 视频预览弹窗
        previewUrl?.let { url ->
            Dialog(onDismissRequest = { previewUrl = null }) {
                // Tapping anywhere in the content column also closes the dialog, besides the
                // dialog's own dismiss request.
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.Black
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { previewUrl = null },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Coil loads the given URL and fits it to the width.
                        AsyncImage(
                            model = url,
                            contentDescription = "预览",
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            text = "点击关闭",
                            modifier = Modifier.padding(vertical = 8.dp),
                            color = Color.White,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * 将 content Uri 复制到缓存目录，返回本地文件；失败返回 null
 */
private fun uriToFile(context: Context, uri: Uri, defaultExt: String = ".jpg"): File? {
    // The result is null when the resolver returns no stream or when any step throws, including
    // the copy. The returned file lives in the app cache directory.
    return try {
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        val mimeType = context.contentResolver.getType(uri)
        // MIME types are matched by substring in this order. For example, "video/quicktime" gives
        // ".mov". Unlisted types such as "image/heic" fall back to defaultExt, which is ".jpg"
        // unless the caller passes another value; the video picker passes ".mp4".
        val ext = if (mimeType != null) {
            when {
                mimeType.contains("video/mp4") -> ".mp4"
                mimeType.contains("video/quicktime") -> ".mov"
                mimeType.contains("video/x-matroska") -> ".mkv"
                mimeType.contains("video/webm") -> ".webm"
                mimeType.contains("image/jpeg") -> ".jpg"
                mimeType.contains("image/png") -> ".png"
                mimeType.contains("image/gif") -> ".gif"
                mimeType.contains("image/webp") -> ".webp"
                else -> defaultExt
            }
        } else {
            // 无 MIME 类型时根据文件名取扩展名
            val displayName = context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            // The extension is taken from the last dot of the display name and lower-cased. For
            // example, "clip.MOV" gives ".mov" and "a.tar.gz" gives ".gz". A name with no dot, or
            // no name at all, uses defaultExt.
            if (displayName != null && displayName.contains(".")) {
                displayName.substring(displayName.lastIndexOf(".")).lowercase()
            } else {
                defaultExt
            }
        }
        // The file is named cs_media_ plus the current milliseconds plus the extension chosen
        // above.
        val file = File(context.cacheDir, "cs_media_${System.currentTimeMillis()}$ext")
        // use closes both streams whether or not the copy succeeds, and any exception from the
        // copy makes the function return null.
        inputStream.use { input ->
            FileOutputStream(file).use { outputStream -> input.copyTo(outputStream) }
        }
        file
    } catch (e: Exception) {
        null
    }
}

// --- 上传状态管理 ---

/**
 * 更新消息的上传进度（仅内存）
 */
private fun updateMessageUploadProgress(
    messageList: SnapshotStateList<Message>,
    messageId: String,
    progress: Float
) {
    // The entry is replaced through copy so the snapshot list reports a change and the bubble
    // recomposes. An unknown id, for example after a delete, is ignored.
    val idx = messageList.indexOfFirst { it.id == messageId }
    if (idx != -1) {
        messageList[idx] = messageList[idx].copy(
            uploadProgress = progress
        )
    }
}

/**
 * 更新消息的上传状态（仅内存）
 */
private fun updateMessageUploadStatus(
    messageList: SnapshotStateList<Message>,
    messageId: String,
    status: UploadStatus,
    failReason: String = ""
) {
    // failReason defaults to "", so setting the status back to UPLOADING without a reason clears
    // the previous failure text.
    val idx = messageList.indexOfFirst { it.id == messageId }
    if (idx != -1) {
        messageList[idx] = messageList[idx].copy(
            uploadStatus = status,
            uploadFailReason = failReason
        )
    }
}

/**
 * 上传完成，用服务端返回的消息替换本地占位消息
 */
private fun replaceMessageWithServerMsg(
    messageList: SnapshotStateList<Message>,
    pendingUploadIds: SnapshotStateList<String>,
    localMsgId: String,
    serverMsgId: String,
    serverContent: String
) {
    // The entry keeps its position. With status NONE and its local paths cleared, MessageBubble no
    // longer shows the placeholder and renders it from the URL content instead. Content becomes
    // the sent "video|cover" string.
    val idx = messageList.indexOfFirst { it.id == localMsgId }
    if (idx != -1) {
        messageList[idx] = messageList[idx].copy(
            id = serverMsgId,
            content = serverContent,
            localVideoPath = "",
            uploadStatus = UploadStatus.NONE,
            uploadProgress = 0f,
            localThumbnailPath = ""
        )
    }
    // The pending id is removed even when no list entry matched.
    pendingUploadIds.remove(localMsgId)
}

/**
 * 移除待上传/失败的消息（从列表 + 本地库）
 */
private fun removePendingMessage(
    messageList: SnapshotStateList<Message>,
    pendingUploadIds: SnapshotStateList<String>,
    context: Context,
    messageId: String
) {
    // The entry is removed from the list and from the pending ids on the caller's thread. Only the
    // database delete is moved to a background coroutine.
    val idx = messageList.indexOfFirst { it.id == messageId }
    if (idx != -1) {
        messageList.removeAt(idx)
    }
    pendingUploadIds.remove(messageId)
    // 从本地库删除
    GlobalScope.launch(Dispatchers.IO) {
        try {
            // This runs on GlobalScope, so the delete is not tied to the screen. Its failures are
            // swallowed.
            LocalMessageRepository.getInstance(context).physicalDeleteMessageById(messageId)
        } catch (_: Exception) {}
    }
}

/**
 * 视频上传流程：
 * 1. 乐观显示：先在发送方消息列表中显示"发送中"卡片
 * 2. 持久化：写入本地数据库
 * 3. 上传：封面优先上传 → 视频上传（带进度回调）
 * 4. 成功：用服务端消息替换占位消息，清除上传状态
 * 5. 失败：保留占位消息，显示失败原因，可点击重试
 */
private fun sendVideoWithUpload(
    messageList: SnapshotStateList<Message>,
    pendingUploadIds: SnapshotStateList<String>,
    context: Context,
    serviceChatId: String,
    refreshMessages: suspend () -> Unit,
    videoFile: File,
    thumbnailPath: String?
) {
    // tempId and time are shared by the list entry and the database row so both describe the same
    // placeholder.
    val tempId = "pending_${System.currentTimeMillis()}"
    val time = TimeFormat.nowString()

    // While the upload runs, content holds the local file path. Type VIDEO with status UPLOADING
    // sends this entry to the placeholder card in MessageBubble.
    messageList.add(Message(
        id = tempId,
        content = videoFile.absolutePath,
        senderId = "me",
        sendTime = time,
        isSelf = true,
        type = MessageType.VIDEO,
        localVideoPath = videoFile.absolutePath,
        localThumbnailPath = thumbnailPath ?: "",
        uploadStatus = UploadStatus.UPLOADING,
        uploadProgress = 0f
    ))
    // The function returns right after this. Everything below runs on a GlobalScope coroutine that
    // keeps going after the screen is gone and holds references to the list passed in.
    pendingUploadIds.add(tempId)

    GlobalScope.launch(Dispatchers.IO) {
        // 1. 写入本地数据库
        try {
            // The row mirrors the placeholder. Missing session values become "". A failed insert
            // is ignored and does not stop the upload.
            LocalMessageRepository.getInstance(context).insertMessage(
                LocalMessage(
                            messageId = tempId,
                            chatId = serviceChatId,
                            senderId = SessionManager.userId ?: "",
                            senderName = SessionManager.name ?: "",
                            senderAvatar = SessionManager.avatar ?: "",
                            content = videoFile.absolutePath,
                            type = "video",
                            sendTime = time,
                            isSelf = true,
                            localVideoPath = videoFile.absolutePath,
                            uploadStatus = UploadStatus.UPLOADING.name,
                            uploadProgress = 0f,
                            localThumbnailPath = thumbnailPath ?: ""
                )
            )
        } catch (_: Exception) {}

        var thumbnailUrl = ""
        try {
            // 2. 上传封面
            if (thumbnailPath != null) {
                // A cover is uploaded only when its file still exists. Any failure leaves
                // thumbnailUrl empty, and the video is then sent without a cover.
                val thumbFile = File(thumbnailPath)
                if (thumbFile.exists()) {
                    try {
                        val thumbResult = UserRepository.uploadImage(thumbFile)
                        if (thumbResult is Result.Success) {
                            thumbnailUrl = thumbResult.data ?: ""
                        }
                    } catch (_: Exception) {}
                }
            }

            // 3. 上传视频（带进度回调）
            val videoResult = uploadVideoWithProgress(
                file = videoFile,
                isGroup = false,
                onProgress = { progress ->
                    GlobalScope.launch(Dispatchers.Main) {
                        // Upload progress from 0..1 is mapped into 0.1..0.95. For example, 0.5
                        // becomes 0.1 + 0.425 = 0.525, shown as 52%. Full progress is set only
                        // after a URL comes back. Each callback posts its own main-dispatcher
                        // update.
                        val mappedProgress = 0.1f + progress * 0.85f
                        updateMessageUploadProgress(messageList, tempId, mappedProgress)
                    }
                }
            )

            // A null url means the upload failed. error then carries the reason, if one is given.
            if (videoResult.url != null) {
                // 视频上传成功，进度置满
                GlobalScope.launch(Dispatchers.Main) {
                    // The bar is set to 100% before the send, so a slow send shows a full bar.
                    updateMessageUploadProgress(messageList, tempId, 1.0f)
                }

                // 视频 URL 与封面 URL 以 | 拼接后发送
                val textToSend = if (thumbnailUrl.isNotEmpty()) {
                    "${videoResult.url}|${thumbnailUrl}"
                } else {
                    videoResult.url
                }

                // The URL string is sent as an ordinary chat message, the same way the image path
                // does it.
                when (val msgResult = UserRepository.sendChatMessage(textToSend)) {
                    is Result.Success -> {
                        GlobalScope.launch(Dispatchers.Main) {
                            val serverMsg = msgResult.data
                            // If the server returns no message, the entry keeps tempId as its id.
                            // The replace runs on the main dispatcher, then refreshMessages
                            // reloads the full list from the server.
                            replaceMessageWithServerMsg(
                                messageList = messageList,
                                pendingUploadIds = pendingUploadIds,
                                localMsgId = tempId,
                                serverMsgId = serverMsg?.id ?: tempId,
                                serverContent = textToSend
                            )
                            refreshMessages()
                        }
                    }
                    is Result.Error -> {
                        GlobalScope.launch(Dispatchers.Main) {
                            // On a send error the failure is recorded in both places: the
                            // in-memory entry on main and the database row on this IO coroutine.
                            updateMessageUploadStatus(messageList, tempId, UploadStatus.FAILED, msgResult.message ?: "发送失败")
                        }
                        try {
                            LocalMessageRepository.getInstance(context)
                                .updateMessageUploadFailed(tempId, msgResult.message ?: "发送失败")
                        } catch (_: Exception) {}
                    }
                }
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    // Upload failure: the entry keeps its local path and shows the reason with
                    // retry and delete controls.
                    updateMessageUploadStatus(
                        messageList, tempId, UploadStatus.FAILED,
                        videoResult.error ?: "上传失败"
                    )
                }
                try {
                    // The same reason is written to the database row so the failed state is
                    // stored.
                    LocalMessageRepository.getInstance(context)
                        .updateMessageUploadFailed(tempId, videoResult.error ?: "上传失败")
                } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            GlobalScope.launch(Dispatchers.Main) {
                // This catches exceptions from the video upload or the send. The cover step has
                // its own catch. The message falls back to a generic network text.
                updateMessageUploadStatus(messageList, tempId, UploadStatus.FAILED, e.message ?: "网络异常")
            }
            try {
                LocalMessageRepository.getInstance(context)
                    .updateMessageUploadFailed(tempId, e.message ?: "网络异常")
            } catch (_: Exception) {}
        }
    }
}

/**
 * 重试上传失败的视频
 */
private fun retryVideoUpload(
    context: Context,
    messageList: SnapshotStateList<Message>,
    pendingUploadIds: SnapshotStateList<String>,
    refreshMessages: suspend () -> Unit,
    failedMessage: Message
) {
    // Retry needs the original cached copy. If it is gone, a toast is shown and the entry stays in
    // its failed state.
    val videoFile = File(failedMessage.localVideoPath)
    if (!videoFile.exists()) {
        Toast.makeText(context, "视频文件已丢失", Toast.LENGTH_SHORT).show()
        return
    }

    // 更新状态为上传中
    updateMessageUploadStatus(messageList, failedMessage.id, UploadStatus.UPLOADING)
    // The status moves to UPLOADING with an empty reason, and progress is reset to 0 so the
    // overlay starts again. Both updates happen at once on the caller's thread.
    updateMessageUploadProgress(messageList, failedMessage.id, 0f)

    // The same steps as the first attempt, keyed by the failed entry's id and using its stored
    // cover path. In this function, outcomes update only the in-memory list, not the database row.
    GlobalScope.launch(Dispatchers.IO) {
        var thumbUrl = ""
        try {
            // 上传封面
            if (failedMessage.localThumbnailPath.isNotEmpty()) {
                val thumbFile = File(failedMessage.localThumbnailPath)
                if (thumbFile.exists()) {
                    try {
                        val thumbResult = UserRepository.uploadImage(thumbFile)
                        if (thumbResult is Result.Success) {
                            thumbUrl = thumbResult.data ?: ""
                        }
                    } catch (_: Exception) {}
                }
            }

            // 上传视频
            val videoResult = uploadVideoWithProgress(
                file = videoFile,
                isGroup = false,
                onProgress = { progress ->
                    GlobalScope.launch(Dispatchers.Main) {
                        // Same mapping as the first attempt: 0..1 becomes 0.1..0.95.
                        val mappedProgress = 0.1f + progress * 0.85f
                        updateMessageUploadProgress(messageList, failedMessage.id, mappedProgress)
                    }
                }
            )

            if (videoResult.url != null) {
                GlobalScope.launch(Dispatchers.Main) {
                    updateMessageUploadProgress(messageList, failedMessage.id, 1.0f)
                }

                val textToSend = if (thumbUrl.isNotEmpty()) {
                    "${videoResult.url}|$thumbUrl"
                } else {
                    videoResult.url
                }

                when (val msgResult = UserRepository.sendChatMessage(textToSend)) {
                    is Result.Success -> {
                        GlobalScope.launch(Dispatchers.Main) {
                            // 用服务端消息替换，并刷新列表
                            val serverMsg = msgResult.data
                            // On success the entry takes the server id, or keeps its own id when
                            // the server returns no message, and then the list is reloaded.
                            replaceMessageWithServerMsg(
                                messageList = messageList,
                                pendingUploadIds = pendingUploadIds,
                                localMsgId = failedMessage.id,
                                serverMsgId = serverMsg?.id ?: failedMessage.id,
                                serverContent = textToSend
                            )
                            refreshMessages()
                        }
                    }
                    is Result.Error -> {
                        GlobalScope.launch(Dispatchers.Main) {
                            // A send error puts the entry back to FAILED with the server message
                            // or a fallback.
                            updateMessageUploadStatus(messageList, failedMessage.id, UploadStatus.FAILED, msgResult.message ?: "发送失败")
                        }
                    }
                }
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    // An upload with no URL puts the entry back to FAILED with the upload error or
                    // a fallback.
                    updateMessageUploadStatus(messageList, failedMessage.id, UploadStatus.FAILED, videoResult.error ?: "上传失败")
                }
            }
        } catch (e: Exception) {
            GlobalScope.launch(Dispatchers.Main) {
                updateMessageUploadStatus(messageList, failedMessage.id, UploadStatus.FAILED, e.message ?: "网络异常")
            }
        }
    }
}

// --- 上传状态管理（end） ---

@Composable
private fun MediaOptionItem(
    label: String,
    iconRes: Int,
    onClick: () -> Unit
) {
    // Draws a 56dp rounded tile with a 32dp icon above a small grey label. The whole column,
    // padding included, is the click target.
    Column(
        modifier = Modifier
            .padding(horizontal = 24.dp)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Surface(
            modifier = Modifier.size(56.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFF5F5F5)
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = label,
                    modifier = Modifier.size(32.dp)
                )
            }
        }
        Text(
            text = label,
            modifier = Modifier.padding(top = 6.dp),
            color = Color(0xFF666666),
            fontSize = 12.sp
        )
    }
}

/**
 * 判断 url 是否为图片格式（简单后缀判断）
 */
private fun isImageUrl(url: String): Boolean {
    // Blank content is never an image, so the welcome text and empty fields skip this branch.
    if (url.isBlank()) return false
    // URL|封面 格式：取URL部分
    val cleanUrl = if (url.contains("|")) url.substringBefore("|") else url
    // Only http(s) URLs qualify. A local path such as a placeholder's file path never matches.
    if (!cleanUrl.startsWith("http")) return false
    val ext = cleanUrl.substringBefore("?").substringBefore("#").lowercase()
    return ext.endsWith(".jpg") || ext.endsWith(".jpeg") || ext.endsWith(".png") ||
            ext.endsWith(".gif") || ext.endsWith(".webp") || ext.endsWith(".bmp") ||
            ext.endsWith(".svg") || ext.endsWith(".heic")
}

/**
 * 判断 url 是否为视频格式（简单后缀判断）
 */
private fun isVideoUrl(url: String): Boolean {
    if (url.isBlank()) return false
    val cleanUrl = if (url.contains("|")) url.substringBefore("|") else url
    if (!cleanUrl.startsWith("http")) return false
    val ext = cleanUrl.substringBefore("?").substringBefore("#").lowercase()
    // A URL whose path ends in none of these suffixes falls through to the plain text bubble.
    return ext.endsWith(".mp4") || ext.endsWith(".mov") || ext.endsWith(".mkv") ||
            ext.endsWith(".webm") || ext.endsWith(".avi") || ext.endsWith(".3gp") ||
            ext.endsWith(".flv") || ext.endsWith(".wmv")
}

/**
 * Chooses one of four layouts, in order. First the local placeholder card for the user's own video
 * while it is uploading or has failed, then an image, then a video card, and otherwise plain text.
 * A self message never shows the service avatar.
 */
@Composable
private fun MessageBubble(
    msg: Message,
    onRetryUpload: () -> Unit = {},
    onDelete: () -> Unit = {},
    onPreview: (String) -> Unit = {}
) {
    val content = msg.content
    val context = LocalContext.current
    // Only UPLOADING and FAILED lead to the placeholder card. NONE, or any other status, falls
    // through to the URL checks.
    val status = msg.uploadStatus
    val isUploading = status == UploadStatus.UPLOADING
    val isFailed = status == UploadStatus.FAILED

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (msg.isSelf) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Service messages get an avatar on the left. The user's own messages get the "我" circle
        // on the right at the end of the row.
        if (!msg.isSelf) {
            Image(
                painter = painterResource(id = R.drawable.ic_kefu),
                contentDescription = "客服",
                modifier = Modifier.size(40.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
        }

        // 视频消息（上传中/上传失败，自己发的视频）
        if ((isUploading || isFailed) && msg.type == MessageType.VIDEO && msg.isSelf) {
            // 本地视频占位卡片（126dp × 126dp）
            val bubbleShape = RoundedCornerShape(12.dp)
            // This is a local file path. When it is empty, a generic video icon fills the card
            // instead of a cover.
            val thumbPath = msg.localThumbnailPath

            Column(
                modifier = Modifier.padding(
                    start = if (msg.isSelf) 8.dp else 0.dp,
                    end = if (msg.isSelf) 0.dp else 8.dp
                ),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Surface(
                    modifier = Modifier
                        .width(126.dp)
                        .aspectRatio(1f),
                    shape = bubbleShape,
                    color = Color.Black
                ) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // 封面（如有）
                        if (thumbPath.isNotEmpty()) {
                            // The cover is slightly dimmed so the progress or retry overlay stays
                            // readable.
                            AsyncImage(
                                model = thumbPath,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                                alpha = 0.85f
                            )
                        } else {
                            Image(
                                painter = painterResource(id = R.drawable.ic_media_video),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                                alpha = 0.6f
                            )
                        }

                        // 上传进度覆盖层（上传中时显示）
                        if (isUploading) {
                            Box(
                                modifier = Modifier
                                    .size(60.dp)
                                    .background(Color(0x80000000), RoundedCornerShape(10.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Center
                                ) {
                                    // Determinate progress is read from the entry. For example,
                                    // 0.525 draws just over half a ring, and the label below shows
                                    // 52 because toInt truncates.
                                    CircularProgressIndicator(
                                        progress = msg.uploadProgress,
                                        modifier = Modifier.size(28.dp),
                                        color = Color.White,
                                        strokeWidth = 3.dp
                                    )
                                    Spacer(modifier = Modifier.height(2.dp))
                                    Text(
                                        text = "${(msg.uploadProgress * 100).toInt()}%",
                                        color = Color.White,
                                        fontSize = 10.sp
                                    )
                                }
                            }
                        }

                        // 重试按钮覆盖层（发送方且上传失败时）
                        if (isFailed) {
                            // Only a failed entry shows this overlay, and tapping it calls
                            // retryVideoUpload through onRetryUpload.
                            Box(
                                modifier = Modifier
                                    .size(60.dp)
                                    .background(Color(0x80000000), RoundedCornerShape(10.dp))
                                    .clickable(onClick = onRetryUpload),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Center
                                ) {
                                    Icon(
                                        painter = painterResource(id = R.drawable.ic_resend),
                                        contentDescription = "重试",
                                        modifier = Modifier.size(24.dp),
                                        tint = Color.White
                                    )
                                    Spacer(modifier = Modifier.height(2.dp))
                                    Text("重试", color = Color.White, fontSize = 10.sp)
                                }
                            }
                        }
                    }
                }

                // 上传失败的提示文字（发送方）
                if (isFailed) {
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val reason = msg.uploadFailReason
                        // An empty stored reason shows a default "failed, tap to retry" text.
                        val displayReason = if (reason.isEmpty()) "发送失败，点击重试" else reason
                        Text(
                            text = displayReason,
                            modifier = Modifier.padding(end = 8.dp),
                            color = Color(0xFFFF3B30),
                            fontSize = 11.sp
                        )
                        // Delete removes the entry from the list, from the pending ids and from
                        // the local database.
                        Text(
                            text = "删除",
                            modifier = Modifier
                                .clickable(onClick = onDelete)
                                .padding(horizontal = 8.dp),
                            color = Color(0xFFFF3B30),
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
        // 图片消息
        else if (isImageUrl(content)) {
            val bubbleShape = RoundedCornerShape(12.dp)
            Surface(
                modifier = Modifier.widthIn(max = 200.dp),
                shape = bubbleShape,
                color = Color(0xFFF0F0F0)
            ) {
                // A tap hands the image URL to the system with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK
                // lets startActivity work even when the context is not an Activity.
                AsyncImage(
                    model = content,
                    contentDescription = "图片",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clickable {
                            val intent = android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse(content)
                            ).apply {
                                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            context.startActivity(intent)
                        },
                    contentScale = ContentScale.Crop
                )
            }
        }
        // 视频消息（非上传中，显示为媒体卡片样式）
        else if (isVideoUrl(content)) {
            val bubbleShape = RoundedCornerShape(12.dp)

            val thumbnail = if (content.contains("|")) content.substringAfter("|") else ""
            val videoUrl = if (content.contains("|")) content.substringBefore("|") else content

            Surface(
                modifier = Modifier.widthIn(max = 200.dp),
                shape = bubbleShape,
                color = Color.Black
            ) {
                // A tap passes only the video URL, not the cover, to onPreview, which opens the
                // preview dialog.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clickable { onPreview(videoUrl) },
                    contentAlignment = Alignment.Center
                ) {
                    if (thumbnail.isNotEmpty()) {
                        AsyncImage(
                            model = thumbnail,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // The video icon is always drawn, centred over the cover when there is one.
                    Image(
                        painter = painterResource(id = R.drawable.ic_media_video),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp)
                    )
                }
            }
        }
        // 普通文字消息
        else {
            val bubbleShape = RoundedCornerShape(12.dp)
            // Text bubbles are capped at 240dp wide. The user's messages get one fill color and
            // service messages get white.
            Surface(
                modifier = Modifier.widthIn(max = 240.dp),
                shape = bubbleShape,
                color = if (msg.isSelf) Color(0xFF95EC69) else Color.White
            ) {
                Text(
                    text = content,
                    modifier = Modifier.padding(10.dp),
                    color = Color(0xFF333333),
                    fontSize = 14.sp
                )
            }
        }

        // The user's own avatar is a green circle with the "我" character, added after the bubble
        // so it sits at the right edge.
        if (msg.isSelf) {
            Spacer(modifier = Modifier.width(8.dp))
            Surface(
                modifier = Modifier.size(40.dp),
                shape = CircleShape,
                color = Color(0xFF07C160)
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("我", color = Color.White, fontSize = 16.sp)
                }
            }
        }
    }
}
