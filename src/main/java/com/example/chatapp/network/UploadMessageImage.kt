package com.example.chatapp.network

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun UserRepository.uploadMessageImage(file: File, isGroup: Boolean): Result<String> = withContext(Dispatchers.IO) {
    try {
        // Matching ignores case, so "PNG" maps like "png"; any unlisted extension is sent as
        // generic binary.
        val mediaType = when (file.extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "application/octet-stream"
        }.toMediaTypeOrNull()
        
        val requestFile = file.asRequestBody(mediaType)
        // Guarantees the multipart part always carries a filename, defaulting to "image.jpg" when
        // there is no extension.
        val fileName = file.name.ifEmpty { "image.${file.extension.ifEmpty { "jpg" }}" }
        val imagePart = MultipartBody.Part.createFormData("image", fileName, requestFile)
        val type = if (isGroup) "group" else "private"
        
        val response = UserRepository.api.uploadImage(type, imagePart)
        
        if (response.isSuccessful) {
            val body = response.body()
            val url = body?.data?.url
            // A 2xx reply without a URL still fails, using the server's error, then its message,
            // then a fixed text.
            if (!url.isNullOrEmpty()) {
                Result.Success(url)
            } else {
                val errorMsg = body?.error ?: body?.message ?: "上传失败"
                Result.Error(errorMsg)
            }
        } else {
            // Prefers the parsed error body; otherwise the text ends with the HTTP code, e.g. ":
            // 413".
            val errorMsg = parseError(response.errorBody()?.string()) ?: "上传失败: ${response.code()}"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
