/*
 * Draws the header row of a two-step group-creation flow, with showCreatePage choosing between
 * friend selection and the group-details page. The left label leaves the details page or calls
 * onBack. The right label either advances once at least one friend is selected or starts
 * UserRepository.createGroup in scope, with the creating flag blocking repeat requests. Success
 * hands onGroupCreated the returned id and name plus the selected friends' names, while failure
 * stores the message in errorMsg.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.FriendDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 顶部导航（选择好友 / 填写创建信息） */
@Composable
internal fun CreateGroupTopBar(
    onBack: () -> Unit,
    selectedMembers: SnapshotStateList<FriendDTO>,
    showCreatePage: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    creating: MutableState<Boolean>,
    scope: CoroutineScope,
    onGroupCreated: (groupId: String, groupName: String, members: List<String>) -> Unit,
    groupName: MutableState<String>,
    groupAvatarUrl: MutableState<String>
) {
    Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        val leftLabel = if (showCreatePage.value) "返回" else "取消"
        Text(
            leftLabel,
            color = Color(0xFF07C160),
            fontSize = 16.sp,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .clickable {
                    if (showCreatePage.value) {
                        showCreatePage.value = false
                        // Clears any failure from an earlier create attempt so it is not still set
                        // when the details page is reopened.
                        errorMsg.value = ""
                    } else onBack()
                }
        )
        Text("创建群聊", fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (!showCreatePage.value) {
            // 选择好友页：显示"完成"
            val enabled = selectedMembers.isNotEmpty()
            Text(
                "完成",
                color = if (enabled) Color(0xFF07C160) else Color(0xFFCCCCCC),
                fontSize = 16.sp,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clickable(enabled = enabled) { showCreatePage.value = true }
            )
        } else {
            // 创建信息页：显示"创建"
            val enabled = !creating.value && selectedMembers.isNotEmpty()
            Text(
                "创建",
                color = if (enabled) Color(0xFF07C160) else Color(0xFFCCCCCC),
                fontSize = 16.sp,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clickable(enabled = enabled) {
                        // creating is checked and set synchronously on the click, before the
                        // coroutine starts, so a second tap arriving before recomposition disables
                        // the label cannot launch a second request.
                        if (creating.value) return@clickable
                        creating.value = true
                        scope.launch {
                            errorMsg.value = ""
                            // A blank name such as "   " falls back to "群聊", and any other text is
                            // sent as entered.
                            val name = groupName.value.ifBlank { "群聊" }
                            // The ids are read once before the suspending call, so the request
                            // carries the selection as it stood at launch.
                            val ids = selectedMembers.map { it.id }
                            val avatar = groupAvatarUrl.value
                            when (val result = UserRepository.createGroup(name, ids, avatar)) {
                                is Result.Success -> {
                                    // The member names are read after createGroup returns, so they
                                    // reflect selectedMembers at that later moment.
                                    onGroupCreated(
                                        result.data.id,
                                        result.data.name,
                                        selectedMembers.map { it.name }
                                    )
                                }
                                is Result.Error -> errorMsg.value = result.message
                            }
                            // Runs after either branch, re-enabling the create label once the
                            // request has finished.
                            creating.value = false
                        }
                    }
            )
        }
    }
}
