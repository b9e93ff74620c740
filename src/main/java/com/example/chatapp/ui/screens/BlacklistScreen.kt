/*
 * Shows the user's blocked list and lets them unblock people after a confirmation step. On first
 * composition a coroutine fetches the list through UserRepository.listBlacklist while a spinner
 * shows. The body then shows either an empty message or a lazy list of BlacklistItem rows. A row's
 * button stores that user in pendingRemoveUser, which opens an AlertDialog. Confirming closes the
 * dialog, marks the row busy through removingId, calls removeFromBlacklist, and on success drops
 * the user from the local list without reloading. A failed call shows the repository's message in
 * a short Toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.BlacklistUserDTO
import com.example.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.launch

/**
 * 黑名单页面
 * 查看和管理被拉黑的用户列表
 */
@Composable
fun BlacklistScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Captured during composition so the coroutines below can show Toasts with it.
    val context = LocalContext.current
    // The scope belongs to this composition, so pending load or remove coroutines are cancelled
    // when the screen leaves.
    val scope = rememberCoroutineScope()

    // Replaced as a whole list, never changed in place, so each change is a new state value that
    // triggers recomposition.
    val blacklist = remember { mutableStateOf<List<BlacklistUserDTO>>(emptyList()) }
    // Starts true so the very first frame shows the spinner rather than the empty-list message
    // before the fetch begins.
    val isLoading = remember { mutableStateOf(true) }
    // Holds a single id, the user whose remove request is in flight; null means no row shows the
    // busy label.
    val removingId = remember { mutableStateOf<String?>(null) }
    // A non-null value makes the confirmation dialog appear; the row button sets it and cancel,
    // dismiss and confirm all clear it.
    val pendingRemoveUser = remember { mutableStateOf<BlacklistUserDTO?>(null) }

    // 加载黑名单列表
    fun loadBlacklist() {
        // Runs in scope rather than inside the LaunchedEffect, so the same function could be
        // called again for a reload.
        scope.launch {
            isLoading.value = true
            when (val result = UserRepository.listBlacklist()) {
                is Result.Success -> {
                    blacklist.value = result.data
                }
                is Result.Error -> {
                    // On error the previous list is kept; on the first load that is the empty
                    // list, so the empty message shows under the Toast.
                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                }
            }
            // Reached after either branch, so the spinner never stays up after a failed fetch.
            isLoading.value = false
        }
    }

    // The Unit key runs the effect once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        loadBlacklist()
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        // The top bar stays fixed at the top while the area below switches between spinner, empty
        // message and list.
        Column(modifier = Modifier.fillMaxSize()) {
            // 自定义顶栏
            Surface(
                color = Color(0xFFF7F7F7),
                shadowElevation = 1.dp
            ) {
                Column {
                    // The spacer takes the status bar's height, so the 48dp bar row is drawn below
                    // the system icons.
                    Spacer(
                        modifier = Modifier.windowInsetsTopHeight(WindowInsets.statusBars)
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier.size(48.dp)
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "返回"
                            )
                        }
                        // weight(1f) gives the title all width left after the back button, and
                        // longer text is cut off with an ellipsis.
                        Text(
                            text = "黑名单",
                            color = Color.Black,
                            fontSize = 18.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 4.dp)
                        )
                    }
                }
            }

            // The spinner wins over everything, so isEmpty is only checked once loading has
            // finished.
            if (isLoading.value) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else if (blacklist.value.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "暂无黑名单用户",
                        color = Color(0xFF9E9E9E),
                        fontSize = 14.sp
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 6.dp)
                ) {
                    // Rows are keyed by black_user_id, which must be unique in the list because
                    // LazyColumn rejects duplicate keys; the key lets the remaining rows keep
                    // their state when one is filtered out.
                    items(blacklist.value, key = { it.black_user_id }) { item ->
                        BlacklistItem(
                            item = item,
                            isRemoving = removingId.value == item.black_user_id,
                            onRemove = { pendingRemoveUser.value = item }
                        )
                    }
                }
            }
        }
    }

    // 移出黑名单确认弹窗
    pendingRemoveUser.value?.let { user ->
        AlertDialog(
            onDismissRequest = { pendingRemoveUser.value = null },
            title = {
                Text(
                    text = "确认移出黑名单",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF1F2937)
                )
            },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 8.dp)
                ) {
                    // The raw name is quoted here, so an empty name gives empty quotes, unlike the
                    // row, which falls back to "用户".
                    Text(
                        text = "将\"${user.name}\"移出黑名单后，对方可重新向你发送私信、好友申请等。",
                        color = Color(0xFF666666),
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                }
            },
            confirmButton = {
                Surface(
                    onClick = {
                        pendingRemoveUser.value = null
                        removingId.value = user.black_user_id
                        scope.launch {
                            // The dialog was closed and removingId set before this suspending
                            // call, so the row shows its busy label while the request runs.
                            when (val result = UserRepository.removeFromBlacklist(user.black_user_id)) {
                                is Result.Success -> {
                                    Toast.makeText(context, "已移出黑名单", Toast.LENGTH_SHORT).show()
                                    // Filters the local list by the id captured from the dialog
                                    // instead of refetching; for example, removing b from [a, b,
                                    // c] leaves [a, c].
                                    blacklist.value = blacklist.value.filter { it.black_user_id != user.black_user_id }
                                }
                                is Result.Error -> {
                                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                                }
                            }
                            // Cleared after success or failure, so the row's button is enabled
                            // again either way.
                            removingId.value = null
                        }
                    },
                    modifier = Modifier.height(40.dp),
                    shape = RoundedCornerShape(24.dp),
                    color = Color(0xFF07C160)
                ) {
                    Box(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 0.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "移出黑名单",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            },
            dismissButton = {
                Surface(
                    onClick = { pendingRemoveUser.value = null },
                    modifier = Modifier.height(40.dp),
                    shape = RoundedCornerShape(24.dp),
                    color = Color(0xFFF5F5F5)
                ) {
                    Box(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 0.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "取消",
                            color = Color(0xFF374151),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            },
            containerColor = Color.White,
            shape = RoundedCornerShape(16.dp)
        )
    }
}

/**
 * Draws one blocked user as a card with avatar, name, optional region and a remove button. It
 * holds no state of its own: the parent decides the busy flag and handles the click through
 * onRemove.
 */
@Composable
private fun BlacklistItem(
    item: BlacklistUserDTO,
    isRemoving: Boolean,
    onRemove: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 头像
            NetworkAvatar(
                avatarUrl = item.avatar,
                name = item.name,
                size = 44
            )
            // 昵称 + 地区
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            ) {
                // An empty name is shown as "用户" so the row never has a blank title.
                Text(
                    text = item.name.ifEmpty { "用户" },
                    color = Color.Black,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The region line is left out entirely when empty, so a name-only row has no gap
                // under it.
                if (item.region.isNotEmpty()) {
                    Text(
                        text = item.region,
                        color = Color(0xFF999999),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
            // 移出黑名单按钮
            Surface(
                modifier = Modifier
                    .clickable(enabled = !isRemoving, onClick = onRemove),
                shape = RoundedCornerShape(6.dp),
                color = Color(0xFFF5F5F5)
            ) {
                // The label changes to "处理中..." while isRemoving is true, and the clickable above
                // is disabled for the same flag, so a second tap on that row does nothing.
                Text(
                    text = if (isRemoving) "处理中..." else "移出",
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color(0xFFE53E3E),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
