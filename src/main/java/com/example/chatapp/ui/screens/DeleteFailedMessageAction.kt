/*
 * Removes a failed media upload for a message in the bound chat, choosing the upload manager by
 * the message type.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.ui.components.ImageUploadManager
import com.example.chatapp.ui.components.VideoUploadManager

internal class DeleteFailedMessageAction(
    private val chat: Chat,
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // Only VIDEO goes to the video manager; every other type falls through to the image
        // manager, and both calls are keyed by message id and chat id.
        if (msg.type == MessageType.VIDEO) {
            VideoUploadManager.getInstance().deleteFailedVideo(msg.id, chat.id)
        } else {
            ImageUploadManager.getInstance().deleteFailedImage(msg.id, chat.id)
        }
    }
}
