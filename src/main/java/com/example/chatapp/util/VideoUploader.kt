/*
 * Uploads a video off the main thread and returns a VideoUploadResult with either a URL or an
 * error message. Group uploads are delegated to UserRepository.uploadVideo. All other uploads
 * first fetch a presigned address from the API, then PUT the file straight to it through a
 * CountingRequestBody that forwards progress to onProgress. Any thrown exception becomes an error
 * result.
 */
package com.example.chatapp.util

import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.OSSPresignRequest
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 统一上传视频（群聊走 UserRepository，其余直传阿里云OSS）
 */
suspend fun uploadVideoWithProgress(
    file: File,
    isGroup: Boolean,
    onProgress: (Float) -> Unit
): VideoUploadResult = withContext(Dispatchers.IO) {
    try {
        if (isGroup) {
            when (val result = UserRepository.uploadVideo(file, isGroup = true, onProgress = { onProgress(it) })) {
                is Result.Success -> {
                    // A success whose data is not a String yields a null url together with a null
                    // error.
                    VideoUploadResult(url = result.data as? String, error = null)
                }
                is Result.Error -> {
                    VideoUploadResult(url = null, error = result.message)
                }
            }
        } else {
            // 阿里云OSS
            val ext = ".${file.extension.ifEmpty { "mp4" }}"
            val presignResponse = ApiClient.apiService.getOSSPresignURL(OSSPresignRequest(type = "video", ext = ext))
            if (!presignResponse.isSuccessful) {
                return@withContext VideoUploadResult(url = null, error = "获取上传地址失败")
            }
            val presignData = presignResponse.body()?.data
            val uploadUrl = presignData?.upload_url
            val publicUrl = presignData?.public_url
            // The PUT must send the Content-Type the address was signed for, so the server's value
            // is used and "video/mp4" is only the fallback.
            val contentType = presignData?.content_type ?: "video/mp4"

            if (uploadUrl.isNullOrEmpty() || publicUrl.isNullOrEmpty()) {
                return@withContext VideoUploadResult(url = null, error = "获取上传地址失败")
            }

            val requestBody = file.asRequestBody(contentType.toMediaType())
            val countingRequestBody = CountingRequestBody(requestBody) { progress -> onProgress(progress) }

            // The 300-second read and write timeouts leave room for large files, compared with 30
            // seconds for connecting.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(uploadUrl)
                .put(countingRequestBody)
                .header("Content-Type", contentType)
                .header("x-oss-object-acl", "public-read")
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // The result points at public_url, not at the signed upload_url.
                    VideoUploadResult(url = publicUrl, error = null)
                } else {
                    VideoUploadResult(url = null, error = "上传失败: ${response.code}")
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        VideoUploadResult(url = null, error = e.message ?: "网络异常")
    }
}
