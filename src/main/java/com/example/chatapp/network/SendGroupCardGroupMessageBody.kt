package com.example.chatapp.network

import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.network.dto.SendGroupMessageRequest

internal suspend fun UserRepository.sendGroupCardGroupMessageBody(
    targetGroupId: String,
    groupId: String,
    groupName: String,
    groupAvatar: String
): Result<GroupMessageDTO> {
    return try {
        // Content is empty. The card fields carry the shared group, and targetGroupId is the group
        // it is sent to.
        val response = api.sendGroupMessage(
            SendGroupMessageRequest(
                group_id = targetGroupId,
                content = "",
                type = "group_card",
                is_burn_after_read = false,
                card_user_id = groupId,
                card_user_name = groupName,
                card_user_avatar = groupAvatar
            )
        )

        if (response.isSuccessful) {
            val body = response.body()
            val groupMessage = body?.data
            // A successful reply without data still fails. The error text is the body's error,
            // then its message, then the fixed text.
            if (groupMessage != null) {
                Result.Success(groupMessage)
            } else {
                Result.Error(body?.error ?: body?.message ?: "\u53d1\u9001\u5931\u8d25")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "\u53d1\u9001\u5931\u8d25")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
