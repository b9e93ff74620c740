package com.example.chatapp.network

import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.network.dto.SendGroupMessageRequest

internal suspend fun UserRepository.sendGroupMessageBody(
    groupId: String,
    content: String,
    type: String,
    isBurnAfterRead: Boolean
): Result<GroupMessageDTO> {
    return try {
        // Unlike the card senders, this takes content, type and burn-after-read straight from the
        // caller.
        val response = api.sendGroupMessage(
            SendGroupMessageRequest(
                group_id = groupId,
                content = content,
                type = type,
                is_burn_after_read = isBurnAfterRead
            )
        )

        if (response.isSuccessful) {
            val body = response.body()
            val dto = body?.data
            // A 2xx reply with no data is still returned as an error.
            if (dto != null) Result.Success(dto)
            else Result.Error(body?.error ?: body?.message ?: "\u53d1\u9001\u5931\u8d25")
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            // When parseError yields null, the fixed fallback text is used.
            Result.Error(errorMsg ?: "\u53d1\u9001\u5931\u8d25")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
