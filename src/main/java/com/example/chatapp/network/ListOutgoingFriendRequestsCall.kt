/*
 * Loads the friend requests the current session has sent, taking no parameters, and maps the reply
 * to a Result: the data list on success, otherwise an error message taken from the body, the
 * parsed error body, or a network-error description.
 */
package com.example.chatapp.network

import com.example.chatapp.network.dto.OutgoingFriendRequestDTO

/**
 * 获取已发出的好友请求列表
 */
internal class ListOutgoingFriendRequestsCall {

    suspend operator fun invoke(): Result<List<OutgoingFriendRequestDTO>> {
        return try {
            val response = UserRepository.api.listOutgoingFriendRequests()
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
            } else {
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}
