/*
 * Sends an image to a group through optimisticGroupSend. The image path is passed as the message
 * content with type "image", and the lambda supplies the network call that sends the same path and
 * type.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope

internal class GroupImageSendHandler(
    private val localRepo: LocalMessageRepository,
    private val scope: CoroutineScope,
    private val friendRemarks: MutableState<Map<String, String>>
) : suspend (String, String) -> Result<*> {
    override suspend fun invoke(groupId: String, imagePath: String): Result<*> =
        optimisticGroupSend(localRepo, scope, friendRemarks, groupId, imagePath, "image") {
            // Only the image send passes this trailing true; the voice send leaves it out.
            UserRepository.sendGroupMessage(groupId, imagePath, "image", true)
        }
}
