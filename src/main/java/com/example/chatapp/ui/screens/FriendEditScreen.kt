package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.launch

/**
 * 好友设置：备注名、黑名单开关、删除好友。
 * 保存备注后返回上一页；删除好友后连同好友资料页一起退出（onSaveComplete）。
 */
@Composable
fun FriendEditScreen(
    user: User,
    onNavigateBack: () -> Unit,
    onSaveComplete: () -> Unit,
    onRemarkChanged: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val remark = remember { mutableStateOf(user.remark) }
    val isBlacklist = remember { mutableStateOf(false) }
    val showBlacklistConfirmDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }

    // The current remark and blacklist flag come from the friend's settings.
    LaunchedEffect(user.id) {
        val r = UserRepository.getFriendSetting(user.id)
        if (r is Result.Success) {
            remark.value = r.data.remark
            isBlacklist.value = r.data.is_blacklist
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                FriendEditTopBar(onBack = onNavigateBack)
            }
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                FriendEditRemarkField(remark)
            }
            Button(
                onClick = { scope.launch { saveFriendRemark(user, context, onRemarkChanged, onNavigateBack, remark) } },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
            ) { Text("保存") }
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                with(FriendEditBlacklistRow(isBlacklist, scope, showBlacklistConfirmDialog, user, context)) { Content() }
            }
            Spacer(Modifier.weight(1f))
            Button(
                onClick = { showDeleteDialog.value = true },
                modifier = Modifier.fillMaxWidth().padding(16.dp).height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF3B30))
            ) { Text("删除好友", color = Color.White) }
        }
    }

    if (showBlacklistConfirmDialog.value) {
        Dialog(onDismissRequest = { showBlacklistConfirmDialog.value = false }) {
            Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                FriendDetailBlacklistContent(showBlacklistConfirmDialog, scope, user, context, isBlacklist).Content()
            }
        }
    }

    if (showDeleteDialog.value) {
        Dialog(onDismissRequest = { showDeleteDialog.value = false }) {
            Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                Column(modifier = Modifier.padding(24.dp)) {
                    Text("删除好友", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "删除后将同时删除与${user.name}的聊天记录",
                        modifier = Modifier.padding(top = 8.dp),
                        color = Color(0xFF999999),
                        fontSize = 14.sp
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Surface(
                            modifier = Modifier.weight(1f).clickable { showDeleteDialog.value = false },
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0xFFF5F5F5)
                        ) { Text("取消", modifier = Modifier.padding(vertical = 12.dp), textAlign = TextAlign.Center) }
                        Surface(
                            modifier = Modifier.weight(1f).clickable {
                                showDeleteDialog.value = false
                                scope.launch { deleteFriend(user, context, onSaveComplete) }
                            },
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0xFFFF3B30)
                        ) { Text("删除", modifier = Modifier.padding(vertical = 12.dp), color = Color.White, textAlign = TextAlign.Center) }
                    }
                }
            }
        }
    }
}
