/*
 * Fetches a group's detail through UserRepository and, only on success, writes its remark into the
 * given Compose state; other results leave it unchanged.
 */
package com.example.chatapp

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

suspend fun fetchGroupRemark(
    groupId: String,
    currentRemark: MutableState<String>
) {
    val groupDetailResult = UserRepository.getGroupDetail(groupId)
    if (groupDetailResult is Result.Success) {
        currentRemark.value = groupDetailResult.data.remark
    }
}
