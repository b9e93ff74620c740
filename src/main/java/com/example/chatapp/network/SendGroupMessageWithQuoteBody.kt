package com.example.chatapp.network

import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.network.dto.SendGroupMessageWithQuoteRequest

internal suspend fun UserRepository.sendGroupMessageWithQuoteBody(
    groupId: String,
    content: String,
    quoteMessageId: String,
    type: String
): Result<GroupMessageDTO> {
    return try {
        // quoteMessageId goes in the snake_case field quote_message_id, and no burn-after-read
        // flag is sent.
        val response = api.sendGroupMessageWithQuote(
            SendGroupMessageWithQuoteRequest(
                group_id = groupId,
                content = content,
                quote_message_id = quoteMessageId,
                type = type
            )
        )

        if (response.isSuccessful) {
            val body = response.body()
            val message = body?.data
            if (message != null) Result.Success(message)
            else Result.Error(body?.error ?: body?.message ?: "\u53d1\u9001\u5931\u8d25")
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "\u53d1\u9001\u5931\u8d25")
        }
    } catch (e: Exception) {
        // handleNetworkError turns thrown exceptions into an Error instead of letting them reach
        // the caller.
        Result.Error(handleNetworkError(e))
    }
}
