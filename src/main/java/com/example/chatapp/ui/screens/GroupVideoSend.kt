/*
 * Sends a group video message: it builds the content string and passes it, with type "video", to
 * optimisticGroupSend together with a lambda that runs a GroupVideoSendRequest.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import kotlinx.coroutines.CoroutineScope

/** 群视频发送（第三个参数非空时用 | 拼接到内容后） */
internal class GroupVideoSend(
    private val localRepo: LocalMessageRepository,
    private val scope: CoroutineScope,
    private val friendRemarks: MutableState<Map<String, String>>
) {
    suspend operator fun invoke(chatId: String, text: String, imageUrl: String): Result<*> {
        // For example, text "clip" and imageUrl "a.jpg" give "clip|a.jpg", while an empty imageUrl
        // leaves just "clip".
        val actualContent = if (imageUrl.isNotEmpty()) "$text|$imageUrl" else text
        // The same combined string goes to both the local send and the request, so the two
        // contents match.
        return optimisticGroupSend(localRepo, scope, friendRemarks, chatId, actualContent, "video",
            { GroupVideoSendRequest(chatId, actualContent)() })
    }
}
