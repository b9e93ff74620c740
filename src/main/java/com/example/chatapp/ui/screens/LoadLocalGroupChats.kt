/*
 * Suspends while the repository reads the stored group chats, then returns them without change.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalGroupChat

// 辅助函数：加载本地群聊列表
suspend fun loadLocalGroupChats(localRepo: LocalMessageRepository): List<LocalGroupChat> {
    return localRepo.getAllLocalGroupChats()
}
