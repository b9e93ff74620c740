package com.example.chatapp.network.dto

// 上传头像响应
data class UploadAvatarDTO(val url: String = "")
