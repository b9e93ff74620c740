/*
 * Plays a voice message by taking its URL from the content, preferring a locally downloaded copy
 * and falling back to the remote URL.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.util.VoicePlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PlayVoiceMessageAction(
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository,
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // The voice URL is the part of the content before the first "|"
        val raw = msg.content.split("|").getOrNull(0) ?: ""
        // Empty content gives an empty first piece, so no coroutine is launched.
        if (raw.isNotEmpty()) {
            scope.launch {
                val local = localRepo.downloadVoiceIfNeeded(msg.id, raw)
                // A null local path falls back to the raw URL, and a new player is created for
                // each tap.
                VoicePlayer().play(local ?: raw)
            }
        }
    }
}
