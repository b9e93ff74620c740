/*
 * Fetches a group's details and writes its announcement into the given state only on success; any
 * other result leaves the state unchanged.
 */
package com.example.chatapp

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

internal suspend fun loadGroupAnnouncement(groupId: String, currentAnnouncement: MutableState<String>) {
    val result = UserRepository.getGroupDetail(groupId)
    if (result is Result.Success) {
        val groupDetail = result.data
        currentAnnouncement.value = groupDetail.announcement
    }
}
