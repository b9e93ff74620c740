package com.example.chatapp.network

import com.example.chatapp.network.dto.AdminGroupDTO

/**
 * 获取所有群聊列表（管理员）
 */
suspend fun UserRepository.adminListGroups(): Result<List<AdminGroupDTO>> {
    return try {
        val response = api.adminListGroups()
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            if (data != null) {
                // Data is returned as the server sent it, with no filtering or sorting.
                Result.Success(data)
            } else {
                val apiError = body?.error
                Result.Error(
                    if (body != null && apiError != null) apiError
                    else if (body != null) body.message
                    else "获取失败"
                )
            }
        } else {
            // The error body is read once as a string; if parseError yields nothing, the fixed
            // message is used.
            val error = response.errorBody()?.string()
            Result.Error(parseError(error) ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
