package com.example.chatapp.ui.screens

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.FriendDTO
import com.example.chatapp.network.dto.GroupConversationDTO

/** 通讯录好友列表 */
suspend fun loadContactList(): Result<List<FriendDTO>> = UserRepository.listContacts()

/** 我的群组列表 */
suspend fun loadGroupList(): Result<List<GroupConversationDTO>> = UserRepository.listGroups()
