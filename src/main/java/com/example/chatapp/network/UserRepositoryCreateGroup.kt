package com.example.chatapp.network

import com.example.chatapp.network.dto.CreateGroupReq
import com.example.chatapp.network.dto.CreateGroupResultDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 创建群聊。
 *
 * @param name 群名称。
 * @param memberIds 要拉入群的用户 ID 列表。
 * @param avatar 群头像。
 */
suspend fun UserRepository.createGroup(
    name: String,
    memberIds: List<String>,
    avatar: String,
): Result<CreateGroupResultDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.createGroup(
                CreateGroupReq(name = name, member_ids = memberIds, avatar = avatar),
            )
            if (response.isSuccessful) {
                val body = response.body()
                // Creation succeeds only when the body carries data; otherwise the error field,
                // then message, then the fallback text is reported.
                body?.data?.let { Result.Success(it) } ?: Result.Error(body?.error ?: body?.message ?: "创建失败")
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "创建失败")
            }
        } catch (e: Exception) {
            // Exceptions from the call become an Error result rather than propagating.
            Result.Error(handleNetworkError(e))
        }
    }
}
