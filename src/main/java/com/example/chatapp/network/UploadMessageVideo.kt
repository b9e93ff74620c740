package com.example.chatapp.network

import com.example.chatapp.util.CountingRequestBody
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun UserRepository.uploadMessageVideo(file: File, onProgress: ((Float) -> Unit)?, isGroup: Boolean): Result<String> = withContext(Dispatchers.IO) {
    try {
        // Case-insensitive lookup; unlisted containers fall back to generic binary rather than
        // failing.
        val mediaType = when (file.extension.lowercase()) {
            "mp4" -> "video/mp4"
            "avi" -> "video/x-msvideo"
            "mov" -> "video/quicktime"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            else -> "application/octet-stream"
        }.toMediaTypeOrNull()
        
        val baseRequestBody = file.asRequestBody(mediaType)
        // The counting wrapper is added only when a callback exists, so uploads without progress
        // skip the extra layer.
        val requestBody: RequestBody = if (onProgress != null) {
            CountingRequestBody(baseRequestBody) { progress ->
                onProgress(progress)
            }
        } else {
            baseRequestBody
        }
        
        // Guarantees a filename on the "video" part, defaulting to "video.mp4" when there is no
        // extension.
        val fileName = file.name.ifEmpty { "video.${file.extension.ifEmpty { "mp4" }}" }
        val videoPart = MultipartBody.Part.createFormData("video", fileName, requestBody)
        val type = if (isGroup) "group" else "private"
        
        val response = UserRepository.api.uploadVideo(type, videoPart)
        
        if (response.isSuccessful) {
            val body = response.body()
            val url = body?.data?.url
            // Success needs a non-empty URL even on 2xx; otherwise error, then message, then a
            // fixed text.
            if (!url.isNullOrEmpty()) {
                Result.Success(url)
            } else {
                val errorMsg = body?.error ?: body?.message ?: "上传失败"
                Result.Error(errorMsg)
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "上传失败: ${response.code()}"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        // Every exception, including failures while streaming the file, becomes a Result.Error
        // instead of propagating.
        Result.Error(handleNetworkError(e))
    }
}
