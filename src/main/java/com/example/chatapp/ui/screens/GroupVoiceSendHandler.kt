/*
 * Sends a voice message to a group through optimisticGroupSend with type "voice", passing the
 * network call as a lambda.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope

internal class GroupVoiceSendHandler(
    private val localRepo: LocalMessageRepository,
    private val scope: CoroutineScope,
    private val friendRemarks: MutableState<Map<String, String>>
) : suspend (String, String, Int) -> Result<*> {
    override suspend fun invoke(groupId: String, voicePath: String, durationMs: Int): Result<*> {
        // Voice messages carry the file path and duration in one content field
        val content = "$voicePath|$durationMs"
        return optimisticGroupSend(localRepo, scope, friendRemarks, groupId, content, "voice") {
            // The same combined string is used for the local send and the server send, and no
            // trailing flag is passed, unlike the image handler.
            UserRepository.sendGroupMessage(groupId, content, "voice")
        }
    }
}
