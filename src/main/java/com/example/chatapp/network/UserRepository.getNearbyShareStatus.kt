package com.example.chatapp.network

/**
 * 获取附近共享状态
 */
suspend fun UserRepository.getNearbyShareStatus(): Result<Map<String, Any?>> {
    return try {
        val response = api.getNearbyShareStatus()
        if (response.isSuccessful) {
            response.body()?.let { apiResponse ->
                if (apiResponse.code == 200) {
                    // Null data becomes an empty map, so callers never receive null on success.
                    Result.Success(apiResponse.data ?: emptyMap())
                } else {
                    Result.Error(apiResponse.message ?: "获取失败")
                }
            } ?: Result.Error("获取失败")
        } else {
            Result.Error("获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
