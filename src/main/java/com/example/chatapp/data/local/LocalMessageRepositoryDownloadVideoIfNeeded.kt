/*
 * Downloads a message's video over OkHttp into a local file named from the message ID and the
 * URL's extension, then records that path through the DAO. A non-empty file already on disk is
 * returned at once. HTTP failure or any exception gives null.
 */
package com.example.chatapp.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun LocalMessageRepository.downloadVideoIfNeeded(serverUrl: String, messageId: String): String? =
    withContext(Dispatchers.IO) {
        val ext = try {
            val base = serverUrl.substringBefore("?")
            val dot = base.lastIndexOf('.')
            // 只取最后一段路径中的扩展名
            if (dot >= 0 && dot > base.lastIndexOf('/')) base.substring(dot) else ".mp4"
        } catch (e: Exception) { ".mp4" }

        val localFile = getVideoFile(messageId, ext)
        // This early return does not update the DAO path.
        if (localFile.exists() && localFile.length() > 0) return@withContext localFile.absolutePath

        try {
            val request = Request.Builder().url(serverUrl).build()
            val response = okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); null }
            else {
                response.body?.byteStream()?.use { input ->
                    localFile.outputStream().use { output -> input.copyTo(output) }
                }
                messageDao.updateLocalVideoPath(messageId, localFile.absolutePath)
                localFile.absolutePath
            }
        } catch (e: Exception) { localFile.delete(); e.printStackTrace(); null }
    }
