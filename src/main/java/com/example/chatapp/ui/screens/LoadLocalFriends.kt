/*
 * Suspends while the repository reads every stored friend, then hands back that list as is.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalFriend

// 辅助函数：加载本地好友列表
suspend fun loadLocalFriends(localRepo: LocalMessageRepository): List<LocalFriend> {
    return localRepo.getAllLocalFriends()
}
