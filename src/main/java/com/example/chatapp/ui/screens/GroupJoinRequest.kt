/*
 * Suspending form of the join flow: it calls UserRepository.joinGroup directly, with no check for
 * existing membership, and must run inside a coroutine. Success adds the group id to
 * appliedGroupIds when is_verify_join is set and to groupIds otherwise. Every outcome, including
 * an error message, is written to the non-null sendResult.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupSearchDTO

class GroupJoinRequest(
    private val group: GroupSearchDTO,
    private val appliedGroupIds: MutableState<Set<String>>,
    private val sendResult: MutableState<String>,
    private val groupIds: MutableState<Set<String>>
) {
    suspend fun joinAndReport() {
        when (val result = UserRepository.joinGroup(group.id)) {
            is Result.Success -> {
                val data = result.data
                // Groups requiring verification only record a pending application
                if (data.is_verify_join) {
                    // The set is replaced with a new one rather than changed in place, so
                    // observers of the state see the update.
                    appliedGroupIds.value = appliedGroupIds.value + group.id
                    sendResult.value = "已申请加入群 ${group.name}，等待管理员审核"
                } else {
                    groupIds.value = groupIds.value + group.id
                    sendResult.value = "已加入群 ${group.name}"
                }
            }
            is Result.Error -> {
                sendResult.value = result.message
            }
        }
    }
}
