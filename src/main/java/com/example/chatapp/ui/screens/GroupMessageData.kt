package com.example.chatapp.ui.screens

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupMessageDTO

/** 一条待发的群消息（GroupTextSend 构造）；replyTo 为被引用消息的 id，null 表示不引用 */
data class GroupMessageData(
    val chatId: String,
    val groupId: String,
    val content: String,
    val type: String,
    val replyTo: String?
)

/** 发送群消息：有 replyTo 时走带引用的接口，否则普通发送 */
suspend fun UserRepository.sendGroupMessage(data: GroupMessageData): Result<GroupMessageDTO> =
    GroupMessageSender(data.replyTo, data.groupId, data.content)()
