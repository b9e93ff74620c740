package com.example.chatapp.network

import com.example.chatapp.network.dto.CheckContactsRequest
import com.example.chatapp.network.dto.CheckContactsResult

internal suspend fun UserRepository.checkRegisteredContacts(phones: List<String>): Result<CheckContactsResult> {
    return try {
        // The phone list is sent as given, with no filtering or deduplication.
        val request = CheckContactsRequest(phones)
        val response = UserRepository.api.checkRegisteredContacts(request)
        if (response.isSuccessful) {
            val body = response.body()
            // Success depends only on data being non-null; a 2xx with null data is an error.
            if (body?.data != null) {
                Result.Success(body.data)
            } else {
                Result.Error(body?.error ?: body?.message ?: "查询失败")
            }
        } else {
            // 非成功响应从 errorBody 解析错误信息
            Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "查询失败")
        }
    } catch (e: Exception) {
        // Network and parsing exceptions are mapped to an error message here.
        Result.Error(UserRepository.handleNetworkError(e))
    }
}
