/*
 * Wraps a single group video send as a callable object that posts the given content, with type
 * "video", through UserRepository.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupMessageDTO

internal class GroupVideoSendRequest(private val chatId: String, private val content: String) {
    suspend operator fun invoke(): Result<GroupMessageDTO> = UserRepository.sendGroupMessage(chatId, content, "video")
}
