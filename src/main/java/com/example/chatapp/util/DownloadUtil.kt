/*
 * Downloads a URL with one shared OkHttp client and writes the bytes into a new MediaStore entry
 * in the Pictures or Movies folder. The two public calls differ only in MIME type, collection and
 * folder. Both return false on an HTTP failure, a failed insert, a failed copy or any exception,
 * and an entry that was inserted but not filled is deleted.
 */
package com.example.chatapp.util

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** 把聊天里的图片、视频下载并存进系统相册（MediaStore） */
object DownloadUtil {
    private val client = OkHttpClient()

    /** 取 URL 最后一段（去掉查询串）作文件名；没有扩展名时补上 ext */
    fun getFileNameFromUrl(url: String, ext: String): String {
        // Drops the query, then keeps the text after the last slash. So "a/b.jpg?x=1" gives
        // "b.jpg", "a/b" gives "b" plus ext, and a trailing slash falls back to a timestamped
        // name.
        val last = url.substringBefore("?").substringAfterLast("/")
        val name = last.ifEmpty { "chat_${System.currentTimeMillis()}" }
        // Any dot counts as an extension, even one that is not near the end.
        return if (name.contains(".")) name else name + ext
    }

    suspend fun downloadImage(context: Context, url: String, fileName: String): Boolean =
        saveToGallery(context, url, fileName, "image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES)

    suspend fun downloadVideo(context: Context, url: String, fileName: String): Boolean =
        saveToGallery(context, url, fileName, "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES)

    private suspend fun saveToGallery(
        context: Context, url: String, fileName: String, mimeType: String,
        collection: android.net.Uri, directory: String
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) return@withContext false
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
                }
                val uri = context.contentResolver.insert(collection, values) ?: return@withContext false
                val copied = try {
                    // A null output stream makes copied false. An exception deletes the entry and
                    // is rethrown to the outer catch, which returns false.
                    context.contentResolver.openOutputStream(uri)?.use { out -> body.byteStream().copyTo(out) } != null
                } catch (e: Exception) {
                    context.contentResolver.delete(uri, null, null)
                    throw e
                }
                if (!copied) {
                    context.contentResolver.delete(uri, null, null)
                    return@withContext false
                }
                true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
