/*
 * Renders the profile tab and runs a contact lookup flow. ProfileScreen first shows the user
 * cached by SessionManager, then refreshes it from UserRepository into the shared currentUser
 * holder. Separately, it loads chat, friend and post counts whenever refreshKey or the unread
 * count changes. A contact lookup passes a membership gate taken from the website config, then a
 * READ_CONTACTS check or runtime request, then checkRegisteredContacts. That function reads
 * normalized numbers through readContactsPhones, sends them to the backend and reports back
 * through a callback that fills the state ContactResultDialog displays. SettingItemRow is a
 * standalone row that shares no state with the rest.
 */
package com.example.chatapp.ui.screens

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.example.chatapp.R
import com.example.chatapp.data.SettingItem
import com.example.chatapp.data.currentUser
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.WebsiteConfig
import com.example.chatapp.network.dto.CheckContactsResult
import com.example.chatapp.ui.components.MemberRequiredDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException

/**
 * All screen state is held locally with remember, so profile, counts and dialog flags start over
 * when this composable leaves composition. refreshKey is the caller's way to make both loading
 * effects run again. Navigation is handed to the callbacks, while the contact lookup runs inside
 * this function.
 */
@Composable
fun ProfileScreen(
    refreshKey: Int = 0,
    onSettingsClick: () -> Unit,
    onNearbyPeopleClick: () -> Unit = {},
    onMembershipClick: () -> Unit,
    onInviteClick: () -> Unit,
    onCustomerServiceClick: () -> Unit = {},
    onEditProfileClick: () -> Unit = {},
    serviceChatUnreadCount: Int = 0,
    onServiceChatUnreadCountChange: (Int) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember keeps the same repository instance across recompositions instead of calling
    // getInstance each time.
    val messageRepository = remember { LocalMessageRepository.getInstance(context) }
    var chatCount by remember { mutableStateOf(0) }
    var friendCount by remember { mutableStateOf(0) }
    var postCount by remember { mutableStateOf(0) }

    // Drives both the avatar spinner and the skeleton bars in the header. It turns on only when
    // there is no usable cached user and the profile request is still running.
    var isProfileLoading by remember { mutableStateOf(false) }

    // Restarts each time refreshKey changes, cancelling any previous run. The cached user is shown
    // at once, so a returning user never sees a spinner. The loading state turns on only when
    // there is no cache or the cached id is empty.
    LaunchedEffect(refreshKey) {
        android.util.Log.d("ProfileScreen", "Loading profile, refreshKey=$refreshKey")
        // 先显示缓存的用户信息
        val cachedUser = SessionManager.getCachedUser()
        // A cached user with an empty id counts as no cache, so the spinner shows until the
        // network answers or the timeout fires.
        if (cachedUser != null && cachedUser.id.isNotEmpty()) {
            // 直接使用缓存的数据，无需显示加载动画
            currentUser.value = cachedUser
            android.util.Log.d("ProfileScreen", "Loaded cached user: ${cachedUser.name}")
        } else {
            // 没有缓存，显示加载动画
            isProfileLoading = true
        }

        // The request runs after the cached value is already on screen. A successful response
        // replaces what the user sees and is also saved as the next cache. An error result leaves
        // currentUser unchanged.
        try {
            // 在后台获取最新数据
            withTimeout(15000) {
                when (val result = UserRepository.getProfile()) {
                    is Result.Success -> {
                        // 获取个人信息成功，更新并缓存
                        currentUser.value = result.data
                        SessionManager.saveUserInfo(result.data)
                        android.util.Log.d("ProfileScreen", "Updated and cached user: ${result.data.name}")
                    }
                    is Result.Error -> {
                        // 获取失败，静默处理
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must stay before the generic Exception catch.
            // TimeoutCancellationException is itself an Exception, so in the other order a timeout
            // would be logged as an error.
            android.util.Log.w("ProfileScreen", "Fetch profile timeout")
        } catch (e: Exception) {
            android.util.Log.e("ProfileScreen", "Fetch profile exception: ${e.message}")
        } finally {
            // Cleared on every exit path (success, error result, timeout or exception), so the
            // header cannot stay stuck in skeleton mode.
            isProfileLoading = false
        }
    }

    // Mirrors the READ_CONTACTS grant. It is refreshed without prompting by the stats effect and
    // again before each lookup, and it is set from the permission launcher's result.
    var hasContactPermission by remember { mutableStateOf(false) }

    // 通讯录查询状态
    var isCheckingContacts by remember { mutableStateOf(false) }
    // Together with contactErrorMessage this chooses the dialog's look: a null message means
    // success, a message containing 权限 means a permission notice, and any other message means
    // failure.
    var contactResult by remember { mutableStateOf<CheckContactsResult?>(null) }
    var contactErrorMessage by remember { mutableStateOf<String?>(null) }
    // The contact dialog only appears when this flag is set and contactResult is non-null.
    var showContactDialog by remember { mutableStateOf(false) }
    // Set when the membership gate in handleContactCheckClick blocks a lookup.
    var showMemberDialog by remember { mutableStateOf(false) }

    // 权限请求回调（在 composable 作用域内声明）
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        hasContactPermission = isGranted
        // Runs after the system permission prompt closes. On a grant, the lookup starts at once
        // with the same callbacks as the direct path in handleContactCheckClick, so both paths
        // fill the same state.
        if (isGranted) {
            // 权限通过，执行查询
            checkRegisteredContacts(
                isCheckingContacts = { isCheckingContacts = it },
                context = context,
                coroutineScope = coroutineScope,
                onResult = { result: CheckContactsResult, errorMsg: String? ->
                    contactResult = result
                    contactErrorMessage = errorMsg
                    showContactDialog = true
                }
            )
        } else {
            // 权限拒绝
            contactResult = CheckContactsResult(totalContacts = 0, registeredCount = 0)
            // This text contains 权限, which ContactResultDialog checks in order to show the
            // permission title and color instead of the failure style. Rewording it changes how
            // the dialog looks.
            contactErrorMessage = "未授予通讯录权限，无法查询"
            showContactDialog = true
        }
    }

    // Keyed on both refreshKey and serviceChatUnreadCount, so a new unread count also reloads all
    // three counts. The loads run one after another. A failed request leaves its count at the
    // previous value, which starts at 0.
    LaunchedEffect(refreshKey, serviceChatUnreadCount) {
        android.util.Log.d("ProfileScreen", "Updating stats, refreshKey=$refreshKey, unreadCount=$serviceChatUnreadCount")
        chatCount = messageRepository.getChatCount()
        when (val friendsResult = UserRepository.listContacts()) {
            is Result.Success -> friendCount = friendsResult.data.size
            is Result.Error -> {}
        }
        // postCount is the size of the one list returned for these arguments, not a server-side
        // total. A null list counts as 0.
        when (val postsResult = UserRepository.listMyPosts(1, 50)) {
            is Result.Success -> postCount = postsResult.data.list?.size ?: 0
            is Result.Error -> {}
        }
        // Passes the current unread count back to the caller each time this effect runs.
        onServiceChatUnreadCountChange(serviceChatUnreadCount)
        // 检查通讯录权限状态（不触发弹窗）
        hasContactPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    }

    // 通讯录查询：会员限制开启时先校验会员身份，再检查权限
    fun handleContactCheckClick() {
        // Ignores clicks while checkRegisteredContacts has a query in flight.
        if (isCheckingContacts) return
        coroutineScope.launch {
            // A failed config request, or data that is not a WebsiteConfig, counts as
            // memberOnlyChat = false. In that case the lookup is not gated at all.
            val memberOnlyChat = when (val result = UserRepository.getWebsiteConfig()) {
                is Result.Success -> (result.data as? WebsiteConfig)?.memberOnlyChat ?: false
                is Result.Error -> false
            }
            if (memberOnlyChat) {
                val user = currentUser.value
                // Either isMember or inviteRewardMember passes the gate. With neither, the member
                // dialog opens and the coroutine ends without checking or requesting the
                // permission.
                if (!user.isMember && !user.inviteRewardMember) {
                    showMemberDialog = true
                    return@launch
                }
            }
            // Re-read at click time because the grant may have changed in system settings since
            // the last stats refresh.
            hasContactPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
            if (hasContactPermission) {
                checkRegisteredContacts(
                    isCheckingContacts = { isCheckingContacts = it },
                    context = context,
                    coroutineScope = coroutineScope,
                    onResult = { result: CheckContactsResult, errorMsg: String? ->
                        contactResult = result
                        contactErrorMessage = errorMsg
                        showContactDialog = true
                    }
                )
            } else {
                // The answer arrives later in the launcher callback above, which either starts the
                // lookup or shows the denial dialog. Nothing after this call waits for it.
                requestPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
            }
        }
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        Column {
            // 头部背景和用户信息
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
            ) {
                // The image is cropped to fill the fixed 200.dp header. The info column below is a
                // later child of the same Box, so it draws on top of the image.
                Image(
                    painter = painterResource(id = R.drawable.bg_profile),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // The whole info area opens profile editing, not just the avatar.
                // Arrangement.Bottom pins the row to the lower edge of the header.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                        .clickable { onEditProfileClick() },
                    verticalArrangement = Arrangement.Bottom
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 头像区域：加载中显示进度，加载完成后显示昵称首字
                        Surface(
                            modifier = Modifier.size(80.dp),
                            shape = CircleShape,
                            color = Color.White
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                if (isProfileLoading) {
                                    CircularProgressIndicator(modifier = Modifier.size(32.dp))
                                } else {
                                    // take(1) returns an empty string for an empty name instead of
                                    // throwing, so the circle simply stays blank.
                                    Text(
                                        text = currentUser.value.name.take(1),
                                        fontSize = 28.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }

                        Column(
                            modifier = Modifier.padding(start = 16.dp)
                        ) {
                            // Three bars of different widths stand in for the name, ID and
                            // signature while loading. The name bar uses its own color, so the
                            // first line reads as the title.
                            if (isProfileLoading) {
                                // 骨架屏加载动画
                                // 名称骨架
                                LinearProgressIndicator(
                                    modifier = Modifier
                                        .width(120.dp)
                                        .height(8.dp),
                                    color = Color(0xFF07C160),
                                    trackColor = Color(0xFFE0E0E0)
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                // ID骨架
                                LinearProgressIndicator(
                                    modifier = Modifier
                                        .width(80.dp)
                                        .height(6.dp),
                                    color = Color(0xFFE0E0E0),
                                    trackColor = Color(0xFFE0E0E0)
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                // 签名骨架
                                LinearProgressIndicator(
                                    modifier = Modifier
                                        .width(100.dp)
                                        .height(6.dp),
                                    color = Color(0xFFE0E0E0),
                                    trackColor = Color(0xFFE0E0E0)
                                )
                            } else {
                                // 用户信息
                                val user = currentUser.value
                                Text(
                                    text = user.name,
                                    color = Color.Black,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // padStart adds zeros only when the id is shorter than 9
                                // characters. For example, "123" becomes "000000123", while a
                                // 12-character id is shown unchanged.
                                Text(
                                    text = "ID：${user.id.padStart(9, '0')}",
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(top = 4.dp)
                                )
                                Text(
                                    text = user.signature,
                                    color = Color.Black,
                                    fontSize = 14.sp,
                                    modifier = Modifier.padding(top = 4.dp)
                                )
                            }
                        }
                    }
                }
            }

            // 统计信息
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .clickable { },
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // All three counts show 0 until the stats effect fills them in. Because
                        // the requests run one after another, the friend and post numbers can
                        // appear later than the chat count.
                        Text(
                            text = "$chatCount",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text("会话", fontSize = 12.sp)
                    }

                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "$friendCount",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text("好友", fontSize = 12.sp)
                    }

                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "$postCount",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text("动态", fontSize = 12.sp)
                    }
                }
            }

            // 设置项
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clickable { onSettingsClick() },
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )
            ) {
                Text(
                    text = "设置",
                    modifier = Modifier.padding(16.dp)
                )
            }

            // 附近的人
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clickable { onNearbyPeopleClick() },
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )
            ) {
                Text(
                    text = "附近的人",
                    modifier = Modifier.padding(16.dp)
                )
            }

            // 通讯录查询入口（当前不显示）
            if (false) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .clickable { handleContactCheckClick() },
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White
                    )
                ) {
                    Text(
                        text = "查我通讯录",
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }

            // 会员
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clickable { onMembershipClick() },
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )
            ) {
                Text(
                    text = "会员",
                    modifier = Modifier.padding(16.dp)
                )
            }

            // 邀请
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clickable { onInviteClick() },
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )
            ) {
                Text(
                    text = "邀请",
                    modifier = Modifier.padding(16.dp)
                )
            }

            // 客服
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clickable { onCustomerServiceClick() },
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) takes the remaining width, which pushes the unread count to the
                    // right edge of the row.
                    Text(
                        text = "客服",
                        modifier = Modifier.weight(1f)
                    )
                    // 未读消息数
                    if (serviceChatUnreadCount > 0) {
                        // Shown only for a positive count. For zero or a negative value, only the
                        // label appears.
                        Text(
                            text = "$serviceChatUnreadCount",
                            fontSize = 12.sp,
                            color = Color.Red
                        )
                    }
                }
            }

            // 查询结果弹窗
            if (showContactDialog && contactResult != null) {
                // The non-null assertion rests on the enclosing condition, which checked
                // contactResult in the same composition. Dismissing clears the message but keeps
                // the last result, and the next lookup overwrites both before the dialog reopens.
                ContactResultDialog(
                    result = contactResult!!,
                    errorMessage = contactErrorMessage,
                    onDismiss = {
                        showContactDialog = false
                        contactErrorMessage = null
                    }
                )
            }

            // 会员权限不足弹窗
            if (showMemberDialog) {
                // Confirm navigates to membership. Only onDismiss lowers showMemberDialog here.
                MemberRequiredDialog(
                    onDismiss = { showMemberDialog = false },
                    onConfirm = { onMembershipClick() }
                )
            }
        }
    }
}

// 查询结果对话框
@Composable
fun ContactResultDialog(
    result: CheckContactsResult,
    errorMessage: String? = null,
    onDismiss: () -> Unit
) {
    // hasError depends only on whether a message was passed. result is still required, but its
    // counts are not shown in the error branch.
    val hasError = errorMessage != null
    // The permission case is decided by the text alone. The denial message set in ProfileScreen
    // matches it, and a backend or exception message is also styled as a permission notice if it
    // happens to contain 权限.
    val isPermissionError = errorMessage?.contains("权限") == true
    // A three-way choice of card color: permission notice, other failure, or success. The title
    // below follows the same three cases.
    val dialogColor = if (hasError) {
        if (isPermissionError) Color(0xFFF59E0B) else Color(0xFFEF4444)
    } else {
        Color(0xFF10B981)
    }
    val titleText = if (hasError) {
        if (isPermissionError) "权限提示" else "查询失败"
    } else {
        "查询结果"
    }

    // usePlatformDefaultWidth = false removes the platform's width limit, so the card fills the
    // screen width minus its 48.dp side padding. Tapping outside and pressing the button both call
    // the same onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = dialogColor
            )
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 标题
                Text(
                    text = titleText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF1D1B1E)
                )

                Spacer(Modifier.height(16.dp))

                // 内容
                if (hasError) {
                    // hasError already guarantees a non-null message. The elvis only satisfies the
                    // String? type.
                    Text(
                        text = errorMessage ?: "",
                        fontSize = 14.sp,
                        color = Color(0xFF555157)
                    )
                } else {
                    // On success both numbers come from the backend. For the empty-address-book
                    // fallback both are 0.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // 平台已注册用户数 - 大数字显示
                        Text(
                            text = "${result.registeredCount}",
                            fontSize = 48.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF00BFA5)
                        )
                        Text(
                            text = "个联系人已是平台用户",
                            fontSize = 16.sp,
                            color = Color(0xFF555157),
                            modifier = Modifier.padding(top = 8.dp)
                        )

                        Spacer(Modifier.height(16.dp))

                        // 查询总数 - 小字显示
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(vertical = 4.dp)
                        ) {
                            Text(
                                text = "已查询 ",
                                fontSize = 13.sp,
                                color = Color(0xFF888888)
                            )
                            Text(
                                text = "${result.totalContacts}",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color(0xFF666666)
                            )
                            Text(
                                text = " 个联系人",
                                fontSize = 13.sp,
                                color = Color(0xFF888888)
                            )
                        }

                        // 计算比例
                        val rate = if (result.totalContacts > 0) {
                            (result.registeredCount * 100 / result.totalContacts)
                        } else 0
                        Spacer(Modifier.height(8.dp))
                        // The rate uses integer math and multiplies before dividing. For example,
                        // 3 registered out of 8 gives 300 / 8 = 37, truncated rather than rounded.
                        // A totalContacts of 0 gives 0 instead of dividing by zero, which is what
                        // an empty address book produces.
                        Text(
                            text = "平台渗透率 $rate%",
                            fontSize = 12.sp,
                            color = Color(0xFF888888)
                        )
                    }
                }

                Spacer(Modifier.height(24.dp))

                // 确定按钮
                androidx.compose.material3.Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (hasError) "我知道了" else "确定")
                }
            }
        }
    }
}

// 读取通讯录手机号列表
private fun readContactsPhones(contentResolver: ContentResolver): List<String> {
    // The LinkedHashSet drops repeated numbers but keeps the order in which rows were read. A
    // number stored on two contacts is therefore sent once and counted once in totalContacts.
    val phones = linkedSetOf<String>()
    try {
        // With a null projection and selection, every column of every phone row is read. A null
        // cursor returns an empty list at once.
        val cursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null, null, null, null
        ) ?: return phones.toList()

        // use closes the cursor even when reading a row throws.
        cursor.use {
            while (it.moveToNext()) {
                // Looked up again for each row. A value of -1 means the column is missing, and the
                // row is skipped.
                val columnIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                if (columnIndex != -1) {
                    val phone = it.getString(columnIndex)
                    // 只保留数字，去除所有非数字字符（如空格、-、+、() 等）
                    val cleaned = phone?.replace(Regex("[^0-9]"), "") ?: ""
                    // A null number, or one with no digits at all, becomes an empty string and is
                    // dropped.
                    if (cleaned.isNotEmpty()) {
                        phones.add(cleaned)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Any failure, such as a SecurityException when READ_CONTACTS is not granted, is logged
        // here and not rethrown. Numbers gathered before the failure are still returned below.
        Log.e("ContactRead", "读取通讯录失败: ${e.message}")
    }
    return phones.toList()
}

/**
 * Raises the checking flag synchronously, before the coroutine is launched, so a click that
 * arrives before the coroutine starts is already rejected by handleContactCheckClick. onResult is
 * called at most once, and the flag is lowered in finally on every path.
 */
internal fun checkRegisteredContacts(
    isCheckingContacts: (Boolean) -> Unit,
    context: Context,
    coroutineScope: CoroutineScope,
    onResult: (CheckContactsResult, String?) -> Unit
) {
    isCheckingContacts(true)

    coroutineScope.launch {
        // 结果已回调后，异常不再重复回调
        var resultDelivered = false
        try {
            // 1. 获取通讯录里所有电话号码
            val phones = readContactsPhones(context.contentResolver)

            // An empty list skips the network call and reports 0 of 0 with no error. The dialog
            // shows this as a success with a 0% rate.
            if (phones.isNotEmpty()) {
                // 2. 调用后端接口查询已注册的联系人
                when (val result = UserRepository.checkRegisteredContacts(phones)) {
                    is Result.Success -> {
                        resultDelivered = true
                        onResult(result.data, null)
                    }
                    is Result.Error -> {
                        resultDelivered = true
                        // On a backend error, totalContacts still reports how many distinct
                        // numbers were read, with 0 registered. The backend message becomes the
                        // dialog text and selects its style.
                        onResult(CheckContactsResult(totalContacts = phones.size, registeredCount = 0), result.message)
                    }
                }
            } else {
                resultDelivered = true
                onResult(CheckContactsResult(totalContacts = 0, registeredCount = 0), null)
            }
        } catch (e: Exception) {
            Log.e("ContactCheck", "查询失败: ${e.message}")
            if (!resultDelivered) {
                // The exception text is prefixed with 查询失败：. Unless the exception message contains
                // 权限, the dialog uses the failure style.
                val errorMsg = "查询失败：${e.message}"
                onResult(CheckContactsResult(totalContacts = 0, registeredCount = 0), errorMsg)
            }
        } finally {
            // Runs after success, an error result or an exception, so another lookup can start.
            isCheckingContacts(false)
        }
    }
}

@Composable
fun SettingItemRow(item: SettingItem) {
    // The text column takes weight(1f), which keeps the arrow icon at the trailing edge however
    // long the title is.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clickable { },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 图标（简化版）
        Surface(
            modifier = Modifier.size(40.dp),
            shape = CircleShape,
            color = Color(0xFFE5E5E5)
        ) {
            Text(
                text = item.title.first().toString(),
                modifier = Modifier.align(Alignment.CenterVertically),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp)
        ) {
            Text(
                text = item.title,
                fontSize = 16.sp
            )
            // The subtitle line is left out entirely when empty, so single-line items keep a
            // compact height.
            if (item.subtitle.isNotEmpty()) {
                Text(
                    text = item.subtitle,
                    color = Color(0xFF999999),
                    fontSize = 12.sp
                )
            }
        }

        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_right),
            contentDescription = "箭头",
            tint = Color(0xFF999999)
        )
    }
}
