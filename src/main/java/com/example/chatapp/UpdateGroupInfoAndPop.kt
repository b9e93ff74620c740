/*
 * Persists a group's name, avatar, member count and a new remark through LocalMessageRepository,
 * then bumps homeRefreshKeyState and pops the back stack. The refresh and the pop run only after
 * updateGroupChatInfo returns.
 */
package com.example.chatapp

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.chatapp.data.GroupChatConversation
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.mockGroupChats

suspend fun updateGroupInfoAndPop(
    context: Context,
    groupId: String,
    idx: Int,
    convIdx: Int,
    newRemark: String,
    navController: NavHostController,
    groupConvoListState: MutableState<List<GroupChatConversation>>,
    homeRefreshKeyState: MutableState<Int>
) {
    val messageRepository = LocalMessageRepository.getInstance(context)

    // Each field prefers the mockGroupChats entry at idx, then the conversation at convIdx, then a
    // default; with idx -1 and convIdx 2, the name comes from the third conversation.
    val name = mockGroupChats.getOrNull(idx)?.name
        ?: groupConvoListState.value.getOrNull(convIdx)?.groupChat?.name ?: ""
    val avatar = mockGroupChats.getOrNull(idx)?.avatar
        ?: groupConvoListState.value.getOrNull(convIdx)?.groupChat?.avatar ?: ""
    val memberCount = mockGroupChats.getOrNull(idx)?.members?.size
        ?: groupConvoListState.value.getOrNull(convIdx)?.groupChat?.memberCount ?: 0

    messageRepository.updateGroupChatInfo(
        groupId = groupId,
        name = name,
        avatar = avatar,
        memberCount = memberCount,
        remark = newRemark
    )

    // The key is raised before popping, so it already holds its new value when the previous screen
    // is shown again.
    homeRefreshKeyState.value = homeRefreshKeyState.value + 1
    navController.popBackStack()
}
