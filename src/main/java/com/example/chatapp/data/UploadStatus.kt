/*
 * Upload state: none, uploading or failed, with no success value.
 */
package com.example.chatapp.data

enum class UploadStatus {
    NONE,
    UPLOADING,
    FAILED
}
