package com.example.chatapp.network

suspend fun UserRepository.recordNearbyShare(): Result<Map<String, Any>> {
    return try {
        val resp = api.recordNearbyShare()
        if (resp.isSuccessful && resp.body()?.code == 200) {
            @Suppress("UNCHECKED_CAST")
            val data = resp.body()?.data as? Map<String, Any> ?: emptyMap()
            Result.Success(data)
        } else {
            Result.Error(resp.body()?.message ?: "分享失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
