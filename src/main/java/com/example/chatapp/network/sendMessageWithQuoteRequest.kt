package com.example.chatapp.network

import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.SendMessageWithQuoteRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.sendMessageWithQuote(
    chatId: String,
    content: String,
    quoteMessageId: String,
    type: String
): Result<ChatMessageDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.sendMessageWithQuote(
                SendMessageWithQuoteRequest(
                    chatId, content, quoteMessageId, type
                )
            )
            // Success needs a 2xx status and non-null data. Otherwise the error text, then the
            // message, then the fixed fallback is returned.
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "发送失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
            }
        } catch (e: Exception) {
            // Any thrown exception becomes an Error result rather than propagating to the caller.
            Result.Error(handleNetworkError(e))
        }
    }
}
