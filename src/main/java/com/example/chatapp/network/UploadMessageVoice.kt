package com.example.chatapp.network

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun UserRepository.uploadMessageVoice(file: File, duration: Int, isGroup: Boolean): Result<String> = withContext(Dispatchers.IO) {
    try {
        // "m4a" maps to audio/mp4, its container type; unlisted extensions go as generic binary.
        val mediaType = when (file.extension.lowercase()) {
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "amr" -> "audio/amr"
            "aac" -> "audio/aac"
            "m4a" -> "audio/mp4"
            else -> "application/octet-stream"
        }.toMediaTypeOrNull()
        
        val requestFile = file.asRequestBody(mediaType)
        // Guarantees a filename on the "voice" part, defaulting to "voice.m4a" when there is no
        // extension.
        val fileName = file.name.ifEmpty { "voice.${file.extension.ifEmpty { "m4a" }}" }
        val voicePart = MultipartBody.Part.createFormData("voice", fileName, requestFile)
        // The duration travels as its own plain-text part with its decimal digits, e.g. 12 becomes
        // "12".
        val durationBody = duration.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val type = if (isGroup) "group" else "private"
        
        val response = UserRepository.api.uploadVoice(type, voicePart, durationBody)
        
        if (response.isSuccessful) {
            val body = response.body()
            val url = body?.data?.url
            // A 2xx reply without a URL is still an error.
            if (!url.isNullOrEmpty()) {
                Result.Success(url)
            } else {
                val errorMsg = body?.error ?: body?.message ?: "上传失败"
                Result.Error(errorMsg)
            }
        } else {
            // Without a parsable error body the message ends with the HTTP code.
            val errorMsg = parseError(response.errorBody()?.string()) ?: "上传失败: ${response.code()}"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
