/*
 * Builds the owner-transfer page. It loads the group's members once per chatId, drops the current
 * user and lists the rest. The rows and the bottom button row share the selectedId and
 * isSubmitting states. The selection lives only in selectedId, and the button row gets the scope,
 * context and onConfirm to act on it.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.chatapp.data.GroupMember

/** 转让群主：从其他成员中单选一位 */
@Composable
fun SelectNewOwnerScreen(
    chatId: String,
    currentUserId: String,
    onNavigateBack: () -> Unit,
    onConfirm: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val members = remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
    LaunchedEffect(chatId) {
        // This reruns whenever chatId changes. Filtering by user id means the current user can
        // never be picked, and the list is empty when they are the only member.
        members.value = loadGroupMembers(chatId).filter { it.user.id != currentUserId }
    }
    val list = members.value

    GroupMemberPickPage(title = "转让群主", onNavigateBack = onNavigateBack, bottomBar = {
        SelectNewOwnerButtonRow(selectedId, isSubmitting, scope, chatId, context, onConfirm).Content()
    }) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by user id, so each row's state stays with its member when the list
            // is replaced after loading.
            items(count = list.size, key = { list[it].user.id }) { index ->
                NewOwnerItemContent(list, selectedId).Item(this, index)
            }
        }
    }
}

@Composable
internal fun NewOwnerItem(member: GroupMember, isSelected: Boolean, onSelect: () -> Unit) =
    GroupMemberCheckRow(member, isSelected, onSelect)
