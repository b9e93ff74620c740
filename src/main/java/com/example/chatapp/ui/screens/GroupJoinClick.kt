/*
 * Click handler, usable anywhere a () -> Unit is expected, that asks the server to join one group
 * and records the result in shared Compose state. It first reads the membership and
 * pending-application sets and sends no request for a group in either. The network call is
 * launched on the supplied scope, so invoke returns at once. On success the group id goes into one
 * of the two sets, depending on whether the group needs approval, and sendResult gets a message to
 * show.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupSearchDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GroupJoinClick(
    private val group: GroupSearchDTO,
    private val scope: CoroutineScope,
    private val groupIds: MutableState<Set<String>>,
    private val appliedGroupIds: MutableState<Set<String>>,
    private val sendResult: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val current = groupIds.value
        val applied = appliedGroupIds.value
        val inGroup = current.contains(group.id)
        val isApplied = applied.contains(group.id)
        // Only request when neither joined nor already waiting for approval
        if (!inGroup && !isApplied) {
            scope.launch {
                when (val result = UserRepository.joinGroup(group.id)) {
                    is Result.Success -> {
                        val data = result.data
                        if (data.is_verify_join) {
                            // This reads appliedGroupIds.value again instead of reusing applied,
                            // so ids added while the request was running are kept. Using + builds
                            // a new set, which the state sees as a change.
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
    }
}
