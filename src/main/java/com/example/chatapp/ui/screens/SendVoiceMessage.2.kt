package com.example.chatapp.ui.screens

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupMessageDTO

// 发送语音消息（独立API调用）
suspend fun sendVoiceMessage(
    chatId: String,
    content: String
):Result<GroupMessageDTO> = UserRepository.sendGroupMessage(chatId,content,"voice")
