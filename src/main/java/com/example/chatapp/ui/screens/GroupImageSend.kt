/*
 * Sends an image to a group chat by passing the chat id, image URL and type "image" to
 * optimisticGroupSend, along with a lambda that builds and invokes a GroupImageSendRequest.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import kotlinx.coroutines.CoroutineScope

/** 群图片发送 */
internal class GroupImageSend(
    private val localRepo: LocalMessageRepository,
    private val scope: CoroutineScope,
    private val friendRemarks: MutableState<Map<String, String>>
) {
    /**
     * The request is wrapped in a lambda, so optimisticGroupSend decides when it runs; Result<*>
     * hides the DTO type.
     */
    suspend operator fun invoke(chatId: String, imageUrl: String): Result<*> =
        optimisticGroupSend(localRepo, scope, friendRemarks, chatId, imageUrl, "image",
            { GroupImageSendRequest(chatId, imageUrl)() })
}
