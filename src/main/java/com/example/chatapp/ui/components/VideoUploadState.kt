/*
 * Models the stages of a video upload: idle, uploading with progress, success with URLs, or
 * failure.
 */
package com.example.chatapp.ui.components

sealed class VideoUploadState {
    object Idle : VideoUploadState()
    data class Uploading(val progress: Float = 0f) : VideoUploadState()
    data class Success(val videoUrl: String, val thumbnailUrl: String) : VideoUploadState()
    data class Failed(val errorMessage: String = "") : VideoUploadState()
}
