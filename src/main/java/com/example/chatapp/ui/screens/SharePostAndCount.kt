/*
 * Shares a post through the repository. Only on a successful result does it add one to the local
 * share count and pass the new count to the callback.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

suspend fun sharePostAndCount(
    postId: String,
    onShareChanged: (String, Int) -> Unit,
    shareCount: MutableState<Int>
) {
    val result = UserRepository.sharePost(postId)
    if (result is Result.Success<*>) {
        shareCount.value = shareCount.value + 1
        onShareChanged(postId, shareCount.value)
    }
}
