/*
 * Deletes a group message whose upload failed: video messages go to the video upload manager and
 * every other type goes to the image upload manager, both keyed by message id and group id.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.ui.components.ImageUploadManager
import com.example.chatapp.ui.components.VideoUploadManager

internal class GroupFailedMessageDelete(private val group: GroupChat) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        if (msg.type == MessageType.VIDEO) {
            VideoUploadManager.getInstance().deleteFailedVideo(msg.id, group.id)
        } else {
            ImageUploadManager.getInstance().deleteFailedImage(msg.id, group.id)
        }
    }
}
