/*
 * Plays a voice message by taking a URL from the content, asking the local repository for a
 * downloaded file, and playing that path or else the remote URL.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.util.VoicePlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VoiceUrlHandler(
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // The voice URL is the first "|"-separated part of the content
        val url = msg.content.split("|").getOrNull(0) ?: ""
        // Content that is empty or starts with "|" gives an empty URL, so nothing is downloaded or
        // played.
        if (url.isNotEmpty()) {
            scope.launch {
                val filePath = localRepo.downloadVoiceIfNeeded(msg.id, url)
                // When the repository returns null, the remote URL is played instead.
                val playUrl = filePath ?: url
                VoicePlayer().play(playUrl)
            }
        }
    }
}
