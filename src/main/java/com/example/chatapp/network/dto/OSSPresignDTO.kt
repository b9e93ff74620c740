/*
 * Carries a presigned upload URL together with the public URL, object key and content type.
 */
package com.example.chatapp.network.dto

data class OSSPresignDTO(
    val upload_url: String = "",
    val public_url: String = "",
    val object_key: String = "",
    val content_type: String = ""
)
