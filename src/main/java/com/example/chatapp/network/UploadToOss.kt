package com.example.chatapp.network

import com.example.chatapp.network.dto.OSSPresignRequest
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

// Obtains a presigned URL from the API, then PUTs the file straight to object storage.
suspend fun UserRepository.uploadToOSS(file: File, type: String, onProgress: ((Float) -> Unit)?): Result<String> = withContext(Dispatchers.IO) {
    try {
        // The suffix is requested with a leading dot: "clip.mp4" gives ".mp4", an extensionless
        // file ".bin".
        val fileExt = file.extension.let { if (it.isEmpty()) "bin" else it }
        val presignRequest = OSSPresignRequest(type, ".$fileExt")
        val presignResponse = UserRepository.api.getOSSPresignURL(presignRequest)
        
        if (!presignResponse.isSuccessful) {
            return@withContext Result.Error("获取上传凭证失败")
        }
        
        val presignData = presignResponse.body()
        val uploadUrl = presignData?.data?.upload_url
        val publicUrl = presignData?.data?.public_url
        // The same type is used for the body and the explicit header below, so the two always
        // agree.
        val contentType = presignData?.data?.content_type ?: "application/octet-stream"
        
        // Both URLs are required: one receives the PUT, the other is what the caller gets back.
        if (uploadUrl.isNullOrEmpty() || publicUrl.isNullOrEmpty()) {
            return@withContext Result.Error("获取上传凭证失败")
        }
        
        val requestFile = file.asRequestBody(contentType.toMediaType())
        // A separate client per call, with five-minute read and write limits for large files.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .build()
        
        val requestBody: RequestBody = if (onProgress != null) {
            // The file length is passed as the total the progress is measured against.
            UserRepository.ProgressRequestBody(requestFile, file.length(), onProgress)
        } else {
            requestFile
        }
        
        val ossRequest = Request.Builder()
            .url(uploadUrl)
            .put(requestBody)
            .header("Content-Type", contentType)
            .build()
        
        val response = client.newCall(ossRequest).execute()
        
        // use closes the response on both the success and error paths.
        response.use {
            if (response.isSuccessful) {
                // Returns the public URL, never the presigned upload URL.
                Result.Success(publicUrl)
            } else {
                val errorBody = response.body?.string() ?: "未知错误"
                Result.Error("上传OSS失败${response.code}: $errorBody")
            }
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
