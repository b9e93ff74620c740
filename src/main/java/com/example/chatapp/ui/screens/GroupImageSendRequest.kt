/*
 * Wraps a single group image send as a callable object that posts the image URL as the message
 * content, with type "image", through UserRepository.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupMessageDTO

internal class GroupImageSendRequest(private val chatId: String, private val imageUrl: String) {
    suspend operator fun invoke(): Result<GroupMessageDTO> = UserRepository.sendGroupMessage(chatId, imageUrl, "image")
}
