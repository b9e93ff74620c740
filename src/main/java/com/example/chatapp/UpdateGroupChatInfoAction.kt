/*
 * Saves a group chat's new name to the local repository, then bumps the home refresh key. Avatar,
 * member count and remark are taken from the mock group first, then from the existing conversation
 * entry, and otherwise default to empty or zero. Invoking the instance with a scope just runs
 * doWork.
 */
package com.example.chatapp

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.GroupChatConversation
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.mockGroupChats
import kotlinx.coroutines.CoroutineScope

/**
 * 更新群聊名称后，同步更新本地数据库并刷新首页
 */
@Suppress("UNUSED_PARAMETER")
internal class UpdateGroupChatInfoAction(
    private val repository: LocalMessageRepository,
    private val groupId: String,
    private val newName: String,
    private val mockIndex: Int,
    private val convIndex: Int,
    private val groupConvoList: MutableState<List<GroupChatConversation>>,
    private val homeRefreshKey: MutableState<Int>
) {
    suspend fun doWork() {
        // With getOrNull, an out-of-range index gives null instead of throwing.
        val m = groupConvoList.value.getOrNull(convIndex)
        val mockGroup = mockGroupChats.getOrNull(mockIndex)
        val groupAvatar = mockGroup?.avatar ?: m?.groupChat?.avatar ?: ""
        // For example, a mock group with 5 members gives 5 even if the conversation records 4.
        // With neither source present, 0 is stored.
        val membersCount = mockGroup?.members?.size ?: m?.groupChat?.memberCount ?: 0
        val groupRemark = mockGroup?.remark ?: m?.groupChat?.remark ?: ""
        repository.updateGroupChatInfo(groupId, newName, groupAvatar, membersCount, groupRemark)
        // The key is bumped only after the repository call returns.
        homeRefreshKey.value += 1
    }

    suspend operator fun invoke(scope: CoroutineScope) {
        doWork()
    }
}
