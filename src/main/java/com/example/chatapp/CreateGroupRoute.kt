/*
 * Shows the create-group screen and fills local storage for a newly created group. The callback
 * launches a coroutine on the shared scope, then pops this screen and opens the group detail route
 * at once, so the local writes may finish after the detail screen appears. Inside the coroutine,
 * the group row is ensured first. Then either the server messages are merged in, or one local
 * system message is written. Both branches set the list summary with zero unread and bump
 * homeRefreshKey so the home list recomposes.
 */
package com.example.chatapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.deduplicateAndInsert
import com.example.chatapp.data.local.entity.LocalGroupChat
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.screens.CreateGroupScreen
import com.example.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 创建群聊路由：展示创建群聊页面。
 */
class CreateGroupRoute(
    private val navController: NavHostController,
    private val context: Context,
    private val scope: CoroutineScope,
    private val homeRefreshKey: MutableState<Int>
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        CreateGroupScreen(
            onBack = { navController.popBackStack() },
            onGroupCreated = { groupId, groupName, memberNames ->
                // 本地：创建群聊条目
                val localRepo = LocalMessageRepository.getInstance(context)
                // 写入群聊列表
                scope.launch {
                    // Writes a blank placeholder row with empty summary, time and avatar and zero
                    // unread; the summary fields are set by the updates later in this coroutine.
                    localRepo.ensureGroupChatExists(
                        LocalGroupChat(
                            groupId = groupId,
                            groupName = groupName,
                            lastMessage = "",
                            lastTime = "",
                            groupAvatar = "",
                            unreadCount = 0
                        )
                    )

                    // 拉取群聊消息补全本地
                    val res = UserRepository.listGroupMessages(groupId)
                    // A failed fetch and a successful but empty list both fall through to the
                    // local system-message branch.
                    if (res is Result.Success && res.data.isNotEmpty()) {
                        val msgs = res.data
                        localRepo.deduplicateAndInsert(groupId, msgs)
                        // 更新列表摘要：使用最后一条消息的预览文本
                        val last = msgs.last()
                        // Uses the final element of the server list as the summary source. Media
                        // and card types map to fixed bracketed labels, and any other type,
                        // including plain text, shows its raw content; for example, a last message
                        // of type "voice" yields "[语音]".
                        val preview = when (last.type) {
                            "image" -> "[图片]"
                            "voice" -> "[语音]"
                            "video" -> "[视频]"
                            "emoji" -> "[表情]"
                            "card" -> "[个人名片]"
                            "group_card" -> "[群聊]"
                            "post_share" -> "[帖子]"
                            else -> last.content
                        }
                        // The summary time is the server's send_time string, not the local clock.
                        localRepo.updateGroupChatLastMessage(
                            groupId = groupId,
                            lastMessage = preview,
                            lastMessageTime = last.send_time,
                            unreadCount = 0
                        )
                        // 本地消息写入成功 -> 刷新首页（联系人/群聊列表）
                        homeRefreshKey.value += 1
                    } else {
                        // 服务器无数据：写入系统消息
                        val myName = when (val r = UserRepository.getProfile()) {
                            is Result.Success -> r.data.name
                            else -> ""
                        }
                        // myName is "" both when the profile call fails and when it returns an
                        // empty name, and either case falls back to the literal "我".
                        val creatorName = if (myName.isNotEmpty()) myName else "我"
                        val invitedNames = memberNames
                        val nowStr = TimeFormat.nowString()
                        // The id depends only on groupId, so group "g1" always gets
                        // "local_sys_g1". With creator "A" and members ["B","C"], the content is
                        // "A 邀请 B、C 加入了群聊"; an empty member list gives "群聊已创建".
                        val localSysMsg = LocalMessage(
                            messageId = "local_sys_$groupId",
                            chatId = groupId,
                            senderId = "",
                            senderName = "",
                            senderAvatar = "",
                            content = if (invitedNames.isNotEmpty()) (creatorName + " 邀请 " + invitedNames.joinToString("、") + " 加入了群聊") else "群聊已创建",
                            type = "system",
                            sendTime = nowStr
                        )
                        // Publishes to the polling service's per-group flow before persisting, so
                        // if the insert below fails, the message is already in the flow.
                        MessagePollingService.appendMessageToFlow(groupId, localSysMsg)
                        localRepo.insertMessage(localSysMsg)
                        // 更新群聊摘要：显示系统消息内容，未读数置 0，避免红点
                        localRepo.updateGroupChatLastMessage(
                            groupId = groupId,
                            lastMessage = if (invitedNames.isNotEmpty()) (creatorName + " 邀请 " + invitedNames.joinToString("、") + " 加入了群聊") else "群聊已创建",
                            lastMessageTime = nowStr,
                            unreadCount = 0
                        )
                        // 本地系统消息写入成功 -> 刷新首页（联系人/群聊列表）
                        homeRefreshKey.value += 1
                    }
                }
                navController.popBackStack()
                navController.navigate("group_detail/$groupId")
            }
        )
    }
}
