package com.example.chatapp.network.dto

// 上传图片响应
data class UploadImageDTO(val url: String = "")
