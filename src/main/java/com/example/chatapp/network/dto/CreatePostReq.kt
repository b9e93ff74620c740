/*
 * Post request where content is required and images and location default to empty.
 */
package com.example.chatapp.network.dto

data class CreatePostReq(val content: String, val images: List<String> = emptyList(), val location: String = "")
