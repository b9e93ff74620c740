package com.example.chatapp.network

/**
 * 获取邀请二维码图片数据
 * @param size 二维码尺寸
 */
suspend fun UserRepository.getInviteQRCodeBytes(size: Int): Result<ByteArray> {
    return try {
        val response = api.getInviteQRCode(size)
        
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                // This reads the whole image into memory and consumes the body.
                val bytes = body.bytes()
                // An empty 2xx body is reported as an error rather than returned as a blank image.
                if (bytes.isNotEmpty()) {
                    Result.Success(bytes)
                } else {
                    Result.Error("二维码数据为空")
                }
            } else {
                Result.Error("二维码获取失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
