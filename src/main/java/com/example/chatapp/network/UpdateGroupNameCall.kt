package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 修改群名称：body { "name": "新群名" } */
suspend fun UserRepository.updateGroupName(groupId: String, name: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateGroupName(groupId, mapOf("name" to name))
            if (response.isSuccessful) {
                val body = response.body()
                // A missing body or any code other than 200 is a failure; on success the server's
                // message is passed on.
                if (body != null && body.code == 200) {
                    Result.Success(Unit, body.message)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "修改失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "修改失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
