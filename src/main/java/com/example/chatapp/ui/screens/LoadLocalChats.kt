/*
 * Suspends while the repository fetches the stored chats, then returns that list unchanged.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalChat

// 辅助函数：加载本地聊天列表
suspend fun loadLocalChats(localRepo: LocalMessageRepository): List<LocalChat> {
    return localRepo.getAllLocalChats()
}
