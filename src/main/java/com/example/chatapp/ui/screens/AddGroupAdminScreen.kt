/*
 * Lists the group's plain members for multi-selection as admins. The loaded list is filtered to
 * GroupRole.MEMBER and excludes the current user, and the chosen ids are collected in selectedIds.
 * AddGroupAdminFooter gets those ids along with isSubmitting, the scope and onConfirm to act on
 * the choice. Each row toggles its member's id through toggleSelect.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.chatapp.data.GroupMember
import com.example.chatapp.data.GroupRole

/** 设置管理员：从普通成员中多选 */
@Composable
fun AddGroupAdminScreen(
    chatId: String,
    currentUserId: String,
    onNavigateBack: () -> Unit,
    onConfirm: (List<String>) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val members = remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isSubmitting = remember { mutableStateOf(false) }
    // Keyed on chatId, so the list reloads only when the group changes.
    LaunchedEffect(chatId) {
        // Owners, admins and the current user are dropped, so only role MEMBER entries other than
        // the viewer can be picked.
        members.value = loadGroupMembers(chatId).filter { it.role == GroupRole.MEMBER && it.user.id != currentUserId }
    }
    val list = members.value

    // AddGroupAdminFooter returns a composable lambda that is invoked as the bottom bar.
    GroupMemberPickPage(title = "选择管理员", onNavigateBack = onNavigateBack, bottomBar = {
        AddGroupAdminFooter(selectedIds, isSubmitting, scope, chatId, context, onConfirm)()
    }) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Items are keyed by user id, so a row keeps its identity if the list order changes.
            items(
                count = list.size,
                key = AddGroupAdminItemKey({ it.user.id }, list),
                contentType = AddGroupAdminItemContentType(AddGroupAdminDefaultKey, list)
            ) { index ->
                AddGroupAdminItem(list, selectedIds)(this, index)
            }
        }
    }
}

/**
 * A thin alias that draws the shared GroupMemberCheckRow.
 */
@Composable
internal fun AddAdminItem(member: GroupMember, isSelected: Boolean, onClick: () -> Unit) =
    GroupMemberCheckRow(member, isSelected, onClick)

/**
 * A function object that toggles one member. Holding the member and the selection state lets it
 * stand in as a plain () -> Unit click handler.
 */
internal class AddGroupAdminToggle(
    private val member: GroupMember,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    // Each call flips this member's id in selectedIds through toggleSelect.
    override fun invoke() = toggleSelect(selectedIds, member.user.id)
}
