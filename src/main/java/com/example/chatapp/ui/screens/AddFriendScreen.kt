/*
 * Lets the user search for people and groups by one keyword and then ask to add them.
 * AddFriendScreen owns all the state and passes it into AddFriendScreenLambda5, which draws the
 * page. AddFriendScreen_doSearch fills searchResults and groupResults from two searches that run
 * in parallel. Choosing a user sets selectedUser and showRequestDialog, which opens the request
 * dialog, and its send button runs submitFriendRequest. Group rows apply through joinGroup, which
 * wraps GroupJoinRequest.joinAndReport.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.FriendDTO
import com.example.chatapp.network.dto.GroupSearchDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** 添加朋友页主色 */
internal val AppPrimaryDark = Color(0xFF07C160)

/**
 * 添加朋友：按账号/手机号/昵称搜索用户，同时按群号/群名搜索群；对用户发送带留言的好友申请，对群申请加入。
 */
@Composable
fun AddFriendScreen(
    onBack: () -> Unit,
    onUserSelected: (User) -> Unit,
    onNearbyTap: () -> Unit
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<FriendDTO>>(emptyList()) }
    val groupResults = remember { mutableStateOf<List<GroupSearchDTO>>(emptyList()) }
    val searchError = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val sendResult = remember { mutableStateOf("") }
    // Ids kept here count as friends even when a search result's is_friend flag is false (see the
    // friend row below).
    val friendIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedUser = remember { mutableStateOf<FriendDTO?>(null) }
    val showRequestDialog = remember { mutableStateOf(false) }
    // groupIds and appliedGroupIds are separate sets. Both are passed to each group row and to
    // joinGroup.
    val groupIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val appliedGroupIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val requestMessage = remember { mutableStateOf("") }
    // While sending is true, the send button is disabled and reads "发送中...".
    val sending = remember { mutableStateOf(false) }

    Surface(color = Color(0xFFF5F5F5)) {
        // AddFriendScreenLambda5 returns a composable lambda, and the trailing () invokes it right
        // here.
        AddFriendScreenLambda5(
            keyboardController, onNearbyTap, onBack, searchQuery, searchResults, groupResults, searchError,
            scope, searching, sendResult, friendIds, selectedUser, showRequestDialog, groupIds, appliedGroupIds
        )()
    }

    // The value is copied into a local val so that the null check smart-casts inside the dialog
    // lambdas.
    val user = selectedUser.value
    if (showRequestDialog.value && user != null) {
        // Every way of closing the dialog clears both selectedUser and showRequestDialog.
        // requestMessage is left as it is.
        Dialog(onDismissRequest = { showRequestDialog.value = false; selectedUser.value = null }) {
            Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("申请添加 ${user.name} 为好友", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = requestMessage.value,
                        onValueChange = { requestMessage.value = it },
                        placeholder = { Text("发送验证申请") },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                    )
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { showRequestDialog.value = false; selectedUser.value = null }) {
                            Text("取消", color = Color(0xFF666666))
                        }
                        // The enabled state follows sending, which is handed to
                        // submitFriendRequest along with the dialog state.
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // The request runs in the screen's remembered scope, so it is
                                    // cancelled if the screen leaves composition.
                                    submitFriendRequest(user, onUserSelected, sending, requestMessage, sendResult, showRequestDialog, selectedUser)
                                }
                            },
                            enabled = !sending.value
                        ) { Text(if (sending.value) "发送中..." else "发送", color = AppPrimaryDark) }
                    }
                }
            }
        }
    }
}

/** 同时搜索用户与群；失败时把错误文字放进 searchError */
internal fun AddFriendScreen_doSearch(
    scope: CoroutineScope,
    searchQuery: MutableState<String>,
    searching: MutableState<Boolean>,
    searchError: MutableState<String>,
    searchResults: MutableState<List<FriendDTO>>,
    groupResults: MutableState<List<GroupSearchDTO>>
) {
    // The keyword is trimmed, so an input of "  " becomes empty and returns at once with the
    // earlier results and error left in place.
    val keyword = searchQuery.value.trim()
    if (keyword.isEmpty()) return
    // The busy flag is set and the old error cleared before the coroutine starts, so the UI
    // updates right away.
    searching.value = true
    searchError.value = ""
    scope.launch {
        // Both searches are started with async before either is awaited, so they run at the same
        // time.
        val users = async { UserRepository.searchUser(keyword) }
        val groups = async { UserRepository.searchGroup(keyword) }
        // A failed user search empties the user list and shows its message.
        when (val r = users.await()) {
            is Result.Success -> searchResults.value = r.data
            is Result.Error -> { searchResults.value = emptyList(); searchError.value = r.message }
        }
        // A failed group search only empties the group list. searchError reflects the user search
        // alone.
        when (val r = groups.await()) {
            is Result.Success -> groupResults.value = r.data
            is Result.Error -> groupResults.value = emptyList()
        }
        // The flag is cleared only after both results have been handled.
        searching.value = false
    }
}

/** 用户搜索结果行 */
@Composable
internal fun AddFriendScreen_friendItem(
    user: FriendDTO,
    friendIds: MutableState<Set<String>>,
    selectedUser: MutableState<FriendDTO?>,
    showRequestDialog: MutableState<Boolean>
) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        // FriendCardContent builds the row content from the user and the already-friend flag, and
        // with(...) { invoke() } runs it inside the card.
        with(FriendCardContent(user, user.is_friend || user.id in friendIds.value, selectedUser, showRequestDialog)) { invoke() }
    }
    // A 1 dp gap separates consecutive cards.
    Spacer(modifier = Modifier.height(1.dp))
}

/** 群搜索结果行 */
@Composable
internal fun AddFriendScreen_groupItem(
    group: GroupSearchDTO,
    scope: CoroutineScope,
    groupIds: MutableState<Set<String>>,
    appliedGroupIds: MutableState<Set<String>>,
    sendResult: MutableState<String>
) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        // GroupSearchCardContent receives the shared id sets, the scope and sendResult, so a join
        // started from a row reports into screen-level state.
        GroupSearchCardContent(group, groupIds, appliedGroupIds, scope, sendResult)
    }
    Spacer(modifier = Modifier.height(1.dp))
}

/** 申请加入群（GroupSearchCardContent 的加入按钮） */
internal suspend fun joinGroup(
    group: GroupSearchDTO,
    appliedGroupIds: MutableState<Set<String>>,
    sendResult: MutableState<String>,
    groupIds: MutableState<Set<String>>
) = GroupJoinRequest(group, appliedGroupIds, sendResult, groupIds).joinAndReport()
