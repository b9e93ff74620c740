/*
 * Renders a chat composer that switches between a text field and a hold-to-talk bar, with an
 * optional quote preview, an emoji panel and a media panel for images, videos and
 * burn-after-reading images. Text sends, entering voice mode and every media option first run a
 * membership check that reads the site configuration and the user profile from UserRepository.
 * Local Compose state owns the text, the mode and the panel flags, while the parent owns the quote
 * and hears about text edits through onTextChanged. Picked images are copied into the cache
 * directory before being handed to the upload manager. Recently tapped emojis persist in
 * SharedPreferences as one comma-joined string, and a helper at the end saves a JPEG thumbnail
 * taken from a video.
 */
package com.example.chatapp.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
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
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.chatapp.R
import com.example.chatapp.data.QuoteMessage
import com.example.chatapp.data.User
import com.example.chatapp.data.currentUser
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.WebsiteConfig
import com.example.chatapp.util.VoiceRecorder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Upper bound on the stored recent list; addRecentEmoji trims to this many after moving the tapped
 * emoji to the front.
 */
private const val MAX_RECENT_EMOJIS = 8

/**
 * SharedPreferences file name shared by getRecentEmojis and addRecentEmoji; both must use the same
 * name to see the same list.
 */
private const val RECENT_EMOJI_PREFS = "recent_emojis"

/**
 * Key under which the comma-joined recent emoji string is kept inside that preferences file.
 */
private const val RECENT_EMOJI_KEY = "emojis"

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ChatInputBar(
    chatId: String,
    quoteMessage: QuoteMessage?,
    onQuoteMessageChange: (QuoteMessage?) -> Unit,
    onRefreshMessages: () -> Unit,
    sendTextMessage: suspend (String, String, String) -> Result<*>,
    sendImageMessage: suspend (String, String) -> Result<*>,
    sendVideoMessage: suspend (String, String, String) -> Result<*>,
    sendVoiceMessage: suspend (String, String, Int) -> Result<*>,
    sendBurnMessage: suspend (String, String) -> Result<*>,
    listState: LazyListState,
    initialText: String = "",
    externalText: String = "",
    onTextChanged: (String) -> Unit = {},
    onFocus: () -> Unit = {},
    isGroup: Boolean = false,
    onMemberAction: () -> Unit = {}
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // remember keeps the reference returned by getInstance across recompositions, so it is fetched
    // once per entry of this composable into the composition.
    val videoUploadManager = remember { VideoUploadManager.getInstance() }
    val imageManager = remember { ImageUploadManager.getInstance() }

    // 核心：自维护本地独立输入状态
    val textFieldValueState = remember { mutableStateOf(TextFieldValue(initialText)) }
    var textFieldValue by textFieldValueState

    // 语音模式状态
    var isVoiceMode by remember { mutableStateOf(false) }

    // Held as a state object so VoiceRecordGestureHandler receives the same holder the permission
    // check and launcher write into.
    val hasAudioPermissionState = remember { mutableStateOf(false) }
    var hasAudioPermission by hasAudioPermissionState

    // Also passed as a holder to the voice gesture handler, so a membership failure during
    // recording can open the same dialog rendered at the bottom.
    val showMemberDialogState = remember { mutableStateOf(false) }
    var showMemberDialog by showMemberDialogState

    // 检查录音权限并记录结果
    fun checkAudioPermission(): Boolean {
        // Queries the current grant synchronously and caches it in hasAudioPermission, so the
        // voice gesture handler sees the latest answer without a second query.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        hasAudioPermission = granted
        return granted
    }

    // 被拒收时刷新消息，需会员时弹窗，其余错误提示后回调
    fun handleSendResult(result: Result<*>, onError: () -> Unit = {}) {
        // Success does nothing here; callers clear the input themselves. Only the last branch
        // calls onError, so a refusal or membership error never triggers the caller's error path.
        when (result) {
            is Result.Success -> Unit
            is Result.Error -> {
                if (result.message.contains("被对方拒收")) {
                    onRefreshMessages()
                } else if (result.message.contains("会员")) {
                    showMemberDialog = true
                } else {
                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                    onError()
                }
            }
        }
    }

    // 站点未开启会员聊天或配置获取失败时直接放行，否则按当前用户会员身份判断
    suspend fun checkMemberPermission(): Boolean {
        // A failed config fetch lets the user through, and so does a config with memberOnlyChat
        // false; a config that cannot be cast to WebsiteConfig falls through to the profile check.
        when (val configResult = UserRepository.getWebsiteConfig()) {
            is Result.Success -> {
                val config = configResult.data as? WebsiteConfig
                if (config != null && !config.memberOnlyChat) {
                    return true
                }
            }
            is Result.Error -> return true
        }
        // On success the fetched profile replaces currentUser; on failure the cached currentUser
        // is used as is, so an offline check still answers from the last known profile.
        when (val profileResult = UserRepository.getProfile()) {
            is Result.Success -> currentUser.value = profileResult.data as User
            is Result.Error -> Unit
        }
        // Either flag counts as membership; a non-member also gets the dialog opened here, so
        // callers only need to stop on false.
        val isMember = currentUser.value.isMember || currentUser.value.inviteRewardMember
        if (!isMember) {
            showMemberDialog = true
        }
        return isMember
    }

    // Starts from the last path segment, or "file" when the Uri has none, and overwrites it with
    // the provider's display name when the query returns a row.
    fun getFileName(uri: Uri): String {
        var name = uri.lastPathSegment ?: "file"
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
            }
        }
        return name
    }

    // Any exception from the resolver becomes null, which mimeTypeToExt then maps to null so
    // uriToFile falls back to the file name.
    fun getMimeType(uri: Uri): String? {
        return try {
            context.contentResolver.getType(uri)
        } catch (e: Exception) {
            null
        }
    }

    // The type is lowercased first, so "IMAGE/PNG" gives ".png"; an unknown or null type gives
    // null instead of a guess.
    fun mimeTypeToExt(mimeType: String?): String? {
        return when (mimeType?.lowercase(Locale.ROOT)) {
            "image/jpeg" -> ".jpg"
            "image/png" -> ".png"
            "image/gif" -> ".gif"
            "image/webp" -> ".webp"
            "video/mp4", "video/mpeg4" -> ".mp4"
            "video/quicktime" -> ".mov"
            "video/3gpp", "video/3gp" -> ".3gp"
            "video/webm" -> ".webm"
            "video/x-msvideo" -> ".avi"
            "video/x-flv" -> ".flv"
            "video/x-m4v" -> ".m4v"
            "video/x-matroska" -> ".mkv"
            "audio/aac" -> ".aac"
            "audio/amr" -> ".amr"
            "audio/m4a", "audio/mp4" -> ".m4a"
            "audio/mp3", "audio/mpeg" -> ".mp3"
            "audio/wav" -> ".wav"
            else -> null
        }
    }

    // 把内容 Uri 复制到缓存目录；扩展名优先取 MIME 类型，其次取文件名
    fun uriToFile(uri: Uri, defaultExt: String = ".jpg"): File? {
        // Any exception, including a failed stream open, copy or name lookup, yields null, and the
        // picker callbacks then skip the upload without a message.
        return try {
            val inputStream = context.contentResolver.openInputStream(uri) ?: return null
            // Example: type null and display name "clip.MOV" gives ".mov"; type null and name
            // "photo" with no dot gives defaultExt, ".jpg" unless overridden.
            val ext = mimeTypeToExt(getMimeType(uri)) ?: run {
                val name = getFileName(uri)
                if (name.contains(".")) {
                    name.substring(name.lastIndexOf(".")).lowercase(Locale.ROOT)
                } else {
                    defaultExt
                }
            }
            // The millisecond timestamp keeps names distinct between picks; two copies made in the
            // same millisecond with the same extension would share a file.
            val file = File(context.cacheDir, "media_${System.currentTimeMillis()}$ext")
            inputStream.use {
                FileOutputStream(file).use { outputStream -> inputStream.copyTo(outputStream) }
            }
            file
        } catch (e: Exception) {
            null
        }
    }

    // 权限请求启动器
    val audioPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasAudioPermission = granted
        // Granting only records the flag; isVoiceMode is not set here, so after granting the user
        // taps the voice toggle again to enter voice mode.
        if (!granted) {
            Toast.makeText(context, "请先授予录音权限", Toast.LENGTH_SHORT).show()
        }
    }

    // 当 externalText 变化时同步
    LaunchedEffect(externalText) {
        // An empty externalText is ignored, so clearing it from outside never wipes the field; a
        // replacement builds a fresh TextFieldValue, which puts the cursor at the start.
        if (externalText.isNotEmpty() && textFieldValue.text != externalText) {
            textFieldValue = TextFieldValue(externalText)
        }
    }

    // 功能菜单开关状态
    var showMediaPicker by remember { mutableStateOf(false) }
    // The voice toggle, the emoji button, the add button and the field's focus handler set these
    // flags so at most one panel is shown at a time.
    var showEmojiPicker by remember { mutableStateOf(false) }

    // === 录音相关状态 ===
    val isRecordingState = remember { mutableStateOf(false) }
    // These three holders are written both here and by VoiceRecordGestureHandler; the overlay
    // below reads them to show elapsed seconds and the cancel hint.
    var isRecording by isRecordingState
    val showCancelState = remember { mutableStateOf(false) }
    var showCancel by showCancelState
    val recordingDurationState = remember { mutableStateOf(0) }
    var recordingDuration by recordingDurationState
    // One recorder per composition; the overlay's back handler and cancel button call cancel on
    // this same instance.
    val recorder = remember { VoiceRecorder(context) }

    val focusRequester = remember { FocusRequester() }

    // 常用Emoji
    val emojiList = remember {
        // Recent emojis are drawn before this list in the grid, and the list itself repeats some
        // entries, so one emoji can appear more than once.
        listOf(
            // 常用表情
            "😄", "😃", "😀", "😆", "😅", "😂", "🙏", "😊", "😍", "😘",
            "😗", "😚", "😋", "🤔", "😌", "😛", "😏", "🤣", "😜", "😝",
            "😒", "😞", "😟", "😣", "😢", "😭", "😫", "😩", "😪", "😨",
            "😰", "😯", "😤", "😥", "😦", "😧", "😔", "😕", "😎", "😁",
            "😑", "😐", "😖", "😡", "😠", "😳", "😱", "😲",
            // 手势
            "👍", "👎", "👌", "💏", "👋", "🤟", "👊", "💪", "🙌", "🙍",
            "🙎", "🙋", "👥", "👤", "👦", "👣", "👶", "👵", "👷", "👫",
            // 扩展表情
            "👪", "👩", "👨", "👧", "👱", "👰", "👲", "🤶", "👳", "👯",
            "👮", "👭", "💋", "💌", "💍", "💊", "💉", "💈", "💇", "💆",
            "💅", "💄", "💃", "💂", "💁", "💀", "💻", "💼", "💒", "💑",
            "💐", "💏", "🌹", "🌸", "🌷", "🌶", "🌵", "🌴", "🌳", "🌲",
            "🌱", "🌰", "🌯", "🌮", "🐶", "🐱", "🐕", "🐩", "🐯", "🐰",
            "🐵", "🐴", "🐮", "🐭", "🐬", "🐫", "🐪", "🐨", "🐧", "🐦",
            "🔥", "💻", "💼", "💽", "💾", "💿", "📀", "📁", "📂", "📃",
            "📄", "📅", "📆", "📇", "📈", "📉", "📞", "📝", "📜", "📛",
            "📚", "📙", "📘", "📗", "📖", "📕", "📔", "📓", "📒", "📑",
            "📐", "📏", "🎯", "🎮", "🎭", "🎬", "🎫", "🎪", "🎩", "🎨",
            "🎧", "🎦", "🎥", "🎤", "🎣", "🎢", "🎡", "🎠", "🎟", "🎞",
            "🎝", "🎜", "🎛", "🎚", "🎙", "🎘", "🎗", "🎖", "🎕", "🎔",
            "🎓", "🎒", "🎑", "🎐", "🔒", "🔑", "🔐", "📱", "📰", "📯",
            "📮", "📫", "📪", "📩", "📨", "📧", "📦", "📥", "📤", "📣",
            "📢", "📡", "📠", "📞", "📜", "📛", "📚", "📙", "🎰", "🎯",
            "🎮", "🎭", "🎬", "🎫", "🎪", "🎩", "🎀", "🎁", "🎂", "🎃",
            "🎄", "🎅", "🎆", "🎇", "🎈", "🎉", "🎊", "🎋", "🎌", "🎍",
            "🎎", "🎏"
        )
    }

    // 图片/视频/阅后即焚选择器
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // The panel closes only on a real pick; a cancelled pick returns null and leaves the
            // media panel open.
            showMediaPicker = false
            scope.launch {
                // The false flag is the only difference from burnImagePicker's call; the
                // completion callback refreshes the message list.
                uriToFile(it)?.let { f -> imageManager.startImageUpload(context, f, chatId, isGroup, false) { onRefreshMessages() } }
            }
        }
    }

    // Hands the raw Uri to uploadVideo instead of copying it with uriToFile first.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            showMediaPicker = false
            scope.launch {
                uploadVideo(context, it, chatId, isGroup)
            }
        }
    }

    // Same flow as imagePicker except startImageUpload receives true, which marks the upload as
    // burn-after-reading.
    val burnImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            showMediaPicker = false
            scope.launch {
                uriToFile(it)?.let { f -> imageManager.startImageUpload(context, f, chatId, isGroup, true) { onRefreshMessages() } }
            }
        }
    }

    // === 全屏录音层 ===
    if (isRecording) {
        // While recording, Back cancels the recorder and resets all three recording states instead
        // of leaving the screen.
        BackHandler(enabled = true) {
            recorder.cancel()
            isRecording = false
            showCancel = false
            recordingDuration = 0
        }

        // Drawn before the composer Surface inside the same parent, so its full-size box sits in
        // whatever layout the caller places this composable in.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF1A1A1A).copy(alpha = 0.9f)),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Surface(
                    modifier = Modifier
                        .width(220.dp)
                        .height(120.dp),
                    shape = RoundedCornerShape(40.dp),
                    color = Color(0xFF95EC69),
                    shadowElevation = 12.dp
                ) {}

                Spacer(modifier = Modifier.height(24.dp))

                // Shows whole seconds against a 60-second label and turns red at 55 or more.
                Text(
                    text = "$recordingDuration″ / 60″",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (recordingDuration >= 55) Color(0xFFFF3B30) else Color.White
                )

                Spacer(modifier = Modifier.height(24.dp))

                // showCancel is set by the gesture handler while the finger has slid out of the
                // button, switching the hint between cancel and send.
                Text(
                    text = if (showCancel) "松开 取消" else "松开 发送",
                    fontSize = 18.sp,
                    color = Color(0xFFBBBBBB)
                )

                Spacer(modifier = Modifier.height(60.dp))

                // Tapping this circle performs the same reset as the back handler.
                Surface(
                    modifier = Modifier
                        .size(64.dp)
                        .clickable {
                            recorder.cancel()
                            isRecording = false
                            showCancel = false
                            recordingDuration = 0
                        },
                    shape = RoundedCornerShape(32.dp),
                    color = Color.White
                ) {}

                Spacer(modifier = Modifier.height(16.dp))
                Text("松开 发送", fontSize = 18.sp, color = Color(0xFFBBBBBB))
            }
        }
    }

    // Column order fixes the layout: quote preview on top, then the input row, then whichever
    // panel is open.
    Surface(
        color = Color(0xFFF7F7F7),
        modifier = Modifier
            .fillMaxWidth()
    ) {
        Column {
            // 引用消息显示
            if (quoteMessage != null) {
                // Shown only while the parent supplies a quote; the sender reads as "我" for the
                // user's own message, and the content is cut to one line.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (quoteMessage.isSelf) "我" else quoteMessage.senderName,
                            fontSize = 13.sp,
                            color = Color(0xFF07C160),
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            text = quoteMessage.content,
                            modifier = Modifier.padding(top = 2.dp),
                            color = Color(0xFF999999),
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Clearing goes through the parent callback, since the quote is owned outside
                    // this composable.
                    Icon(
                        painter = painterResource(android.R.drawable.ic_menu_close_clear_cancel),
                        contentDescription = "取消",
                        modifier = Modifier
                            .size(20.dp)
                            .clickable { onQuoteMessageChange(null) },
                        tint = Color(0xFF999999)
                    )
                }
            }

            // 输入框 + 工具栏
            Row(
                modifier = Modifier
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 语音模式切换按钮
                Icon(
                    painter = painterResource(if (isVoiceMode) R.drawable.ic_keyboard else R.drawable.ic_voice),
                    contentDescription = if (isVoiceMode) "键盘" else "语音",
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(28.dp)
                        .clickable {
                            // Entering voice mode is asynchronous: the membership check may hit
                            // the network, and only after it passes is the audio permission
                            // checked or requested.
                            if (!isVoiceMode) {
                                // 进入语音：关闭其他面板，校验会员与录音权限
                                showMediaPicker = false
                                showEmojiPicker = false
                                scope.launch {
                                    if (checkMemberPermission()) {
                                        if (checkAudioPermission()) {
                                            isVoiceMode = true
                                        } else {
                                            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                        }
                                    }
                                }
                            } else {
                                // 回到键盘
                                isVoiceMode = false
                            }
                        },
                    tint = Color.Unspecified
                )

                // 核心逻辑：语音模式或键盘模式的切换
                if (isVoiceMode) {
                    // 语音模式：按住录音，上滑出按钮区域后松开取消
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp)
                            .height(40.dp)
                            .pointerInput(Unit) {
                                // 按住说话：录音、上滑取消、松开上传并发送
                                VoiceRecordGestureHandler(
                                    chatId, isGroup, context, recorder, hasAudioPermissionState, audioPermissionLauncher, scope,
                                    isRecordingState, showCancelState, recordingDurationState, onRefreshMessages, sendVoiceMessage,
                                    showMemberDialogState
                                ).invoke(this)
                            },
                        shape = RoundedCornerShape(6.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, Color(0xFFE5E5E5))
                    ) {
                        // The hold-to-talk surface uses pointerInput keyed on Unit, so the gesture
                        // block is not restarted on recomposition and keeps the values it captured
                        // when it first ran.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("按住 说话", color = Color(0xFF338CFE), fontWeight = FontWeight.Bold)
                        }
                    }
                } else {
                    // 文本输入框
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        shape = RoundedCornerShape(6.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, Color(0xFFE5E5E5))
                    ) {

                        // Every edit updates the local state first and then reports the plain text
                        // to the parent through onTextChanged.
                        BasicTextField(
                            value = textFieldValue,
                            onValueChange = {
                                textFieldValue = it
                                onTextChanged(it.text)
                            },
                            modifier = Modifier
                                .focusRequester(focusRequester)
                                .onFocusChanged {
                                    // Focusing the field closes both panels so the soft keyboard
                                    // does not stack with them, then notifies the parent.
                                    if (it.isFocused) {
                                        showEmojiPicker = false
                                        showMediaPicker = false
                                        onFocus.invoke()
                                    }
                                }
                        )
                    }
                }

                // 表情按钮
                Icon(
                    painter = painterResource(R.drawable.ic_smile),
                    contentDescription = "表情",
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(28.dp)
                        .clickable {
                            // Leaving voice mode brings the text field back; clearing focus and
                            // hiding the keyboard lets the emoji panel take the keyboard's place.
                            isVoiceMode = false
                            showEmojiPicker = true
                            showMediaPicker = false
                            focusManager.clearFocus()
                            keyboardController?.hide()
                        },
                    tint = Color.Unspecified
                )

                // 发送/加号按钮
                if (textFieldValue.text.isBlank()) {
                    // isBlank means whitespace-only text still shows the add button rather than
                    // send.
                    Icon(
                        painter = painterResource(R.drawable.ic_add),
                        contentDescription = "添加",
                        modifier = Modifier
                            .size(28.dp)
                            .clickable {
                                isVoiceMode = false
                                showMediaPicker = true
                                showEmojiPicker = false
                                focusManager.clearFocus()
                                keyboardController?.hide()
                            },
                        tint = Color(0xFF666666)
                    )
                } else {
                    // The send button is composed only for non-blank text; its click re-checks
                    // blankness because the coroutine runs later.
                    Surface(
                        modifier = Modifier
                            .height(36.dp)
                            .clickable {
                                if (textFieldValue.text.isNotBlank()) {
                                    scope.launch {
                                        // The text is read after this suspending check returns, so
                                        // characters typed while it runs are included in the
                                        // message.
                                        if (!checkMemberPermission()) return@launch
                                        // An empty id means no quote; sendTextMessage receives the
                                        // chat id, the text and this id in that order.
                                        val quoteMsgId = quoteMessage?.id ?: ""
                                        // Errors go through handleSendResult and leave the text
                                        // and quote in place so the user can retry.
                                        val result = sendTextMessage(chatId, textFieldValue.text, quoteMsgId)
                                        handleSendResult(result)
                                        // Only a success clears the field, tells the parent the
                                        // text is empty and drops the quote.
                                        if (result is Result.Success) {
                                            textFieldValue = TextFieldValue("")
                                            onTextChanged("")
                                            onQuoteMessageChange(null)
                                        }
                                    }
                                }
                            },
                        shape = RoundedCornerShape(6.dp),
                        color = Color(0xFF07C160)
                    ) {
                        Text("发送", color = Color.White)
                    }
                }
            }

            // 底部功能面板（图片/视频/阅后即焚）
            if (showMediaPicker) {
                // Each option checks membership before opening the system picker, and the picker
                // callback closes this panel.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFF7F7F7)
                ) {
                    Row(horizontalArrangement = Arrangement.SpaceEvenly) {
                        MediaOptionItem("图片", R.drawable.ic_image) {
                            scope.launch { if (checkMemberPermission()) imagePicker.launch("image/*") }
                        }
                        MediaOptionItem("视频", R.drawable.ic_video) {
                            scope.launch { if (checkMemberPermission()) videoPicker.launch("video/*") }
                        }
                        MediaOptionItem("阅后即焚", R.drawable.ic_burn) {
                            scope.launch { if (checkMemberPermission()) burnImagePicker.launch("image/*") }
                        }
                    }
                }
            }

            // 底部表情面板
            if (showEmojiPicker) {
                // Fixed height keeps the grid scrollable inside it; the backspace control is
                // overlaid at the bottom-end corner of the same Box.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(240.dp),
                    color = Color(0xFFF5F5F5)
                ) {
                    Box {
                    // Eight columns; recent emojis fill the first cells, so up to
                    // MAX_RECENT_EMOJIS of them take the top row.
                    LazyVerticalGrid(columns = GridCells.Fixed(8)) {
                        // Read from SharedPreferences inside the grid's content lambda, so the
                        // recent row reflects the stored list each time this content is rebuilt.
                        val recentEmojis = getRecentEmojis(context)
                        val allEmojis = recentEmojis + emojiList
                        items(allEmojis) { emoji ->
                            Text(
                                text = emoji,
                                modifier = Modifier.clickable {
                                    // The emoji is always appended to the end of the text,
                                    // whatever the cursor position, and the cursor moves to the
                                    // end.
                                    val newText = textFieldValue.text + emoji
                                    // Building a new value with a collapsed range at
                                    // newText.length places the cursor after the appended emoji.
                                    textFieldValue = TextFieldValue(newText, TextRange(newText.length))
                                    onTextChanged(textFieldValue.text)
                                    // Recorded after the text update, so the grid picks up the new
                                    // order from preferences when it next reads them.
                                    addRecentEmoji(context, emoji)
                                }
                            )
                        }
                    }
                    // 回删：点一下删一个字符，按住连续删除
                    Box(modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)) {
                        // Gets the same text state holder and change callback as the field, so
                        // deletions stay in sync with the parent.
                        BackspaceIcon(scope, onTextChanged, textFieldValueState)()
                    }
                    }
                }
            }
        }
    }

    // 会员提示弹窗
    if (showMemberDialog) {
        // Confirm only calls onMemberAction; closing the dialog happens through onDismiss, which
        // resets the flag.
        MemberRequiredDialog(
            onDismiss = { showMemberDialog = false },
            onConfirm = { onMemberAction() }
        )
    }
}

// 功能选项组件
@Composable
fun MediaOptionItem(label: String, iconRes: Int, onClick: () -> Unit) {
    // The whole column, icon and label together, is the click target.
    Column(
        modifier = Modifier
            .padding(horizontal = 24.dp)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(
            modifier = Modifier.size(56.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color.White
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Image(painterResource(iconRes), contentDescription = label, modifier = Modifier.size(32.dp))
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

// 最近使用Emoji相关
private fun getRecentEmojis(context: Context): List<String> {
    // Private mode keeps the list in this app's own preferences file.
    val prefs = context.getSharedPreferences(RECENT_EMOJI_PREFS, Context.MODE_PRIVATE)
    val str = prefs.getString(RECENT_EMOJI_KEY, "") ?: ""
    // The empty check is needed because splitting "" on commas gives a list with one empty string,
    // which would draw a blank cell.
    return if (str.isEmpty()) emptyList() else str.split(",")
}

/**
 * Example: stored "😀,😂" and tap 😂 gives [😂, 😀]; tapping a ninth distinct emoji when eight are
 * stored drops the last one.
 */
private fun addRecentEmoji(context: Context, emoji: String): List<String> {
    val list = getRecentEmojis(context).toMutableList()
    // Removing first means a repeated tap moves the emoji to the front instead of storing it
    // twice.
    list.remove(emoji)
    list.add(0, emoji)
    val recent = list.take(MAX_RECENT_EMOJIS)
    // apply writes asynchronously; the in-memory preferences are updated at once, so the next
    // getRecentEmojis call sees the new list.
    context.getSharedPreferences(RECENT_EMOJI_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(RECENT_EMOJI_KEY, recent.joinToString(","))
        .apply()
    return recent
}

// 取视频时长 8% 处的关键帧保存为 JPEG 缩略图
internal fun extractVideoThumbnail(context: Context, videoUri: Uri): File? {
    // Declared outside the try so the finally block can release it even when setDataSource throws.
    var retriever: MediaMetadataRetriever? = null
    return try {
        retriever = MediaMetadataRetriever()
        retriever.setDataSource(context, videoUri)
        // A missing or non-numeric duration becomes 0, and the next line returns null rather than
        // picking a frame from an unknown length.
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 0L
        if (durationMs <= 0L) return null
        // The multiplication by 1000 turns milliseconds into the microseconds getFrameAtTime
        // expects; a 50000 ms video gives 4000 ms, so 4000000 µs. Integer division makes videos
        // under 13 ms use time 0.
        val frame = retriever.getFrameAtTime(
            durationMs * 8 / 100 * 1000,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC
        ) ?: return null
        val file = File(context.cacheDir, "video_thumb_${System.currentTimeMillis()}.jpg")
        // JPEG at quality 85; the stream is closed by use before the bitmap is recycled.
        FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        // Recycling right after compressing frees the bitmap memory; the bitmap must not be used
        // after this.
        frame.recycle()
        file
    } catch (e: Exception) {
        null
    } finally {
        try {
            // Errors from release are swallowed so they cannot replace the file or null already
            // chosen as the result.
            retriever?.release()
        } catch (e: Exception) {
        }
    }
}
