/*
 * A content-type function that returns null for every post.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.PostDTO

internal object NoContentType : (PostDTO) -> Any? { override fun invoke(item: PostDTO): Any? = null }
