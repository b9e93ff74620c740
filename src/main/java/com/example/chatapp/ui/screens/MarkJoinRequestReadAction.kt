package com.example.chatapp.ui.screens

import com.example.chatapp.network.UserRepository

/**
 * Marks a join request read on the server and discards the result, with no local state change.
 */
internal suspend fun markJoinRequestReadAction(item: NewFriendItem) {
    val requestData = (item as NewFriendItem.JoinRequest).data
    UserRepository.markGroupJoinRequestRead(requestData.id)
}
