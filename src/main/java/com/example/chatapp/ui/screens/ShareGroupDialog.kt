/*
 * Shows a full-screen dialog for sending this group's card to local friends and to other groups.
 * Targets are loaded once from the local repository and narrowed by the search keyword on each
 * recomposition. The rows and the bottom button row share selectedTargets and sending. The button
 * row can also raise showMemberDialog, which this composable draws beside the dialog.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.ui.components.MemberRequiredDialog
import kotlinx.coroutines.CoroutineScope

/** 分享群名片给好友或群（本地好友与群，本群除外；可搜索，最多选 9 个） */
@Composable
fun ShareGroupDialog(
    groupId: String,
    groupName: String,
    groupAvatar: String,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    var targets by remember { mutableStateOf<List<CardShareTarget>>(emptyList()) }
    var keyword by remember { mutableStateOf("") }
    val selectedTargets = remember { mutableStateOf<List<CardShareTarget>>(emptyList()) }
    val sending = remember { mutableStateOf(false) }
    val showMemberDialog = remember { mutableStateOf(false) }

    // Keyed on Unit, so targets load once per entry into composition. Friends come first, then
    // groups, each in the repository's order.
    LaunchedEffect(Unit) {
        val repo = LocalMessageRepository.getInstance(context)
        val friends = repo.getAllLocalFriends().map {
            // A non-empty remark wins over the real name, so the search matches the name the user
            // sees.
            CardShareTarget(id = it.id, type = CardShareType.FRIEND, name = it.remark.ifEmpty { it.name }, avatar = it.avatar)
        }
        // The group being shared is left out, so its card cannot be sent to itself.
        val groups = repo.getAllLocalGroupChats().filter { it.groupId != groupId }.map {
            CardShareTarget(id = it.groupId, type = CardShareType.GROUP, name = it.remark.ifEmpty { it.groupName }, avatar = it.groupAvatar, lastTime = it.lastTime, memberCount = it.memberCount)
        }
        targets = friends + groups
    }
    // Spaces are stripped from both the keyword and the names before matching, so "a b" finds
    // "ab". Names match case-insensitively but ids case-sensitively, and a blank keyword shows
    // every target.
    val q = keyword.replace(" ", "")
    val displayList = if (q.isBlank()) targets else targets.filter { it.name.replace(" ", "").contains(q, ignoreCase = true) || it.id.contains(q) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
            Column(modifier = Modifier.fillMaxSize()) {
                CardShareHeader(onDismiss = onDismiss)
                Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), shape = RoundedCornerShape(8.dp), color = Color(0xFFF5F5F5)) {
                    SearchField(query = keyword, onQueryChange = { keyword = it })
                }
                Spacer(Modifier.height(8.dp))
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Keys join type and id, so a friend and a group with the same id string do
                    // not collide as duplicate keys, which LazyColumn rejects.
                    items(
                        count = displayList.size,
                        key = ShareGroupDialogItemsDefault2({ "${it.type}_${it.id}" }, displayList),
                        contentType = ShareGroupDialogItemContentType({ null }, displayList)
                    ) { index ->
                        ShareGroupDialogItemContent(displayList, selectedTargets, keyboardController, context)(this, index)
                    }
                }
                // The selection count is read here and passed in as a plain value, alongside the
                // states the row changes while sending.
                ShareGroupDialogButtonRow(
                    selectedTargets.value.size, selectedTargets, sending, scope, groupId, groupName, groupAvatar,
                    onSuccess, context, onDismiss, showMemberDialog
                )()
            }
        }
    }

    // This is placed after the Dialog block, outside its content. Dismissing it only clears
    // showMemberDialog and leaves the share dialog open.
    if (showMemberDialog.value) {
        MemberRequiredDialog(onDismiss = { showMemberDialog.value = false })
    }
}
