/*
 * Uploads JPEG bytes as a multipart "image" part with the type "group" and remembers, per content
 * hash, the URL the server returned. The map lives only in memory, so it starts empty after every
 * process start.
 */
package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 文件上传：同一内容（按 hash）已上传过且地址未变时不再上传
 */
object FileRepository {

    // hash → url it was uploaded to
    private val uploaded = HashMap<String, String>()

    suspend fun uploadImageIfChanged(bytes: ByteArray, fileName: String, currentUrl: String, hash: String): Result<String> = withContext(Dispatchers.IO) {
        // Skips the upload only when currentUrl is non-empty and equals the URL remembered for
        // this hash. For example, if hash h was uploaded to u, passing u returns u, while passing
        // "" or any other URL uploads again.
        if (currentUrl.isNotEmpty() && uploaded[hash] == currentUrl) return@withContext Result.Success(currentUrl)
        try {
            val requestFile = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
            val imagePart = MultipartBody.Part.createFormData("image", fileName, requestFile)
            val response = UserRepository.api.uploadImage("group", imagePart)
            if (response.isSuccessful) {
                val body = response.body()
                val url = body?.data?.url
                if (!url.isNullOrEmpty()) {
                    uploaded[hash] = url
                    Result.Success(url)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "上传失败")
                }
            } else {
                // Prefers the server's parsed error text; otherwise the message shows the HTTP
                // status code.
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "上传失败: ${response.code()}")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}
