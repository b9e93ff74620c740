package com.example.chatapp.network

import com.example.chatapp.network.dto.UpdateGroupRemarkReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.updateGroupRemark(groupId: String, remark: String): Result<Unit> {
    // Runs on the IO dispatcher so the network call and errorBody().string() stay off the caller's
    // thread.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateGroupRemark(UpdateGroupRemarkReq(groupId, remark))
            if (response.isSuccessful) {
                val body = response.body()
                // An HTTP 2xx alone is not success. The body code must be 200, and a null body
                // counts as failure.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "更新失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "更新失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
