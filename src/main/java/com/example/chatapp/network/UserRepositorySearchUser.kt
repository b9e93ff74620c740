package com.example.chatapp.network

import com.example.chatapp.network.dto.FriendDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网络请求层
 */
object UserRepository {

    suspend fun searchUser(keyword: String): Result<List<FriendDTO>> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.searchUser(keyword)
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    // Null data is an error even on HTTP success. An empty list still returns
                    // Success.
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "用户不存在")
                } else {
                    // The message comes from the parsed error body, then the fixed text.
                    Result.Error(parseError(response.errorBody()?.string()) ?: "用户不存在")
                }
            } catch (e: Exception) {
                Result.Error(handleNetworkError(e))
            }
        }
    }

}
