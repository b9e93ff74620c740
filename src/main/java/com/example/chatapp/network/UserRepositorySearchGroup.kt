package com.example.chatapp.network

import com.example.chatapp.network.dto.GroupSearchDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网络请求层
 */
object UserRepository {

    suspend fun searchGroup(keyword: String): Result<List<GroupSearchDTO>> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.searchGroup(keyword)
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    // Only non-null data counts as success. An empty list is still Success, so
                    // zero matches reach the caller.
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "群不存在")
                } else {
                    // Uses fixed text when parseError yields null.
                    Result.Error(parseError(response.errorBody()?.string()) ?: "群不存在")
                }
            } catch (e: Exception) {
                Result.Error(handleNetworkError(e))
            }
        }
    }

}
