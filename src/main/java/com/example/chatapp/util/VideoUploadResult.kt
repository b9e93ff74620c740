package com.example.chatapp.util

/**
 * 视频上传结果：成功时 url 为视频地址，失败时 error 为原因
 */
data class VideoUploadResult(val url: String?, val error: String?)
