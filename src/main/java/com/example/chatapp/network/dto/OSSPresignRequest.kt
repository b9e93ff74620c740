/*
 * Request body naming an upload type and a file extension; both are required because neither has a
 * default.
 */
package com.example.chatapp.network.dto

data class OSSPresignRequest(
    val type: String,
    val ext: String
)
