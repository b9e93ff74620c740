/*
 * Sends an image as a chat message in three stages: compress the file, upload it, then send a
 * message that carries the returned URL. Each stage is mirrored into both the local database
 * through LocalMessageRepository and the in-memory message flow of MessagePollingService. A start
 * call creates a placeholder under a temporary id, and a retry call reuses an existing id. Both
 * end by replacing that entry with the server's message or by marking it FAILED. The work runs on
 * Dispatchers.IO in GlobalScope, so it continues after the caller returns, and deleting needs a
 * context stored by an earlier call on this instance.
 */
package com.example.chatapp.ui.components

import android.content.Context
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.toLocalMessage
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.util.TimeFormat
import com.example.chatapp.utils.ImageUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * getInstance hands out one shared object, so a context attached during an upload is also visible
 * to deleteFailedImage.
 */
class ImageUploadManager {

    @Volatile
    private var appContext: Context? = null

    /**
     * Only the application context is kept, so the stored reference does not hold on to the screen
     * that started the upload. Each call overwrites the previous value.
     */
    fun attachContext(context: Context) { appContext = context.applicationContext }

    fun startImageUpload(
        context: Context, imageFile: File, chatId: String, isGroup: Boolean,
        isBurnAfterRead: Boolean, onSuccess: (() -> Unit)? = null
    ) {
        attachContext(context)
        // The id is built from the wall clock plus the last three digits of nanoTime. For example,
        // millis 1700000000000 and a nanoTime ending in 437 give "img_pending_1700000000000_437".
        // The suffix makes a clash between two sends in the same millisecond less likely.
        val tempId = "img_pending_${System.currentTimeMillis()}_${System.nanoTime() % 1000}"
        val sendTime = TimeFormat.nowString()
        // With no logged-in user id, the placeholder is attributed to an empty sender id.
        val senderId = SessionManager.userId ?: ""
        val senderName = SessionManager.name
        val senderAvatar = SessionManager.avatar

        // Placeholder shown immediately while the image is being uploaded
        val filePath = imageFile.absolutePath
        // Both content and localImagePath point at the uncompressed local file, so the image can
        // be shown before any URL exists.
        val pendingMsg = LocalMessage(
            messageId = tempId, chatId = chatId, senderId = senderId, senderName = senderName,
            senderAvatar = senderAvatar, content = filePath, type = "image", sendTime = sendTime,
            isBurnAfterRead = isBurnAfterRead, localImagePath = filePath,
            uploadStatus = "UPLOADING", uploadProgress = 0f
        )

        GlobalScope.launch(Dispatchers.IO) {
            try {
                val repo = LocalMessageRepository.getInstance(appContext ?: context)
                // The flow gets the placeholder before the database insert, so it appears in the
                // open chat at once.
                MessagePollingService.appendMessageToFlow(chatId, pendingMsg)
                repo.insertMessage(pendingMsg)
                // Only group chats update their last-message preview at placeholder time. Private
                // chats update theirs only after the server confirms the send.
                if (isGroup) repo.updateGroupChatLastMessage(chatId, "[图片]", sendTime, 0)

                val compressedFile = ImageUtils.compressImageFile(imageFile)
                // Progress values are fixed milestones, not measured bytes: 0 at creation, 0.3
                // after compression and 0.8 after the upload returns. Each milestone is written to
                // the database first and then to the flow.
                repo.updateMessageUploadProgress(tempId, 0.3f)
                MessagePollingService.updateMessageInFlow(chatId, tempId) { it.copy(uploadProgress = 0.3f) }

                val uploadResult = UserRepository.uploadImage(compressedFile, isGroup)
                when (uploadResult) {
                    is com.example.chatapp.network.Result.Success -> {
                        repo.updateMessageUploadProgress(tempId, 0.8f)
                        MessagePollingService.updateMessageInFlow(chatId, tempId) { it.copy(uploadProgress = 0.8f) }

                        // A successful upload is expected to carry the URL as a String. Any other
                        // type throws ClassCastException, which reaches the catch block and marks
                        // the message FAILED.
                        val fileUrl = uploadResult.data as String
                        val sendResult = if (isGroup) UserRepository.sendGroupMessage(chatId, fileUrl, "image", isBurnAfterRead)
                        else UserRepository.sendMessage(chatId, fileUrl, "image", isBurnAfterRead)

                        when (sendResult) {
                            is com.example.chatapp.network.Result.Success -> {
                                // Swap the placeholder for the message returned by the server
                                val realMsg = when (val data = sendResult.data) {
                                    is ChatMessageDTO -> data.toLocalMessage(chatId)
                                    is GroupMessageDTO -> data.toLocalMessage(chatId)
                                    else -> null
                                }
                                // If the response data is neither DTO type, realMsg is null and
                                // the placeholder stays as it is at 0.8. onSuccess is still
                                // invoked below in that case.
                                if (realMsg != null) {
                                    // The temporary entry is removed before the server message is
                                    // appended, so the flow never lists both. The database then
                                    // swaps the row keyed by tempId.
                                    MessagePollingService.removeMessageFromFlow(chatId, tempId)
                                    MessagePollingService.appendMessageToFlow(chatId, realMsg)
                                    repo.replacePendingMessageWithServer(tempId, realMsg)
                                    if (isGroup) repo.updateGroupChatLastMessage(chatId, "[图片]", realMsg.sendTime, 0)
                                    else repo.updateChatLastMessage(chatId, "[图片]", realMsg.sendTime, 0)
                                }
                                // onSuccess runs on the main thread only after a successful send.
                                // No failure callback exists, so callers see failure only through
                                // the FAILED status.
                                withContext(Dispatchers.Main) { onSuccess?.invoke() }
                            }
                            is com.example.chatapp.network.Result.Error -> {
                                // A send failure after a successful upload is also marked FAILED.
                                // A retry then compresses and uploads the image again from the
                                // start.
                                val safeMsg = sendResult.message ?: "消息发送失败"
                                repo.updateMessageUploadFailed(tempId, safeMsg)
                                MessagePollingService.updateMessageInFlow(chatId, tempId) { it.copy(uploadStatus = "FAILED", uploadProgress = 0f) }
                            }
                        }
                    }
                    is com.example.chatapp.network.Result.Error -> {
                        // Moderation rejections get a fixed user-facing message
                        val raw = uploadResult.message ?: ""
                        // Error text containing any of the three moderation keywords is replaced
                        // by the fixed rejection text. A null or empty message becomes the generic
                        // upload-failed text, and any other text is shown unchanged.
                        val safeMsg = if (raw.contains("违规") || raw.contains("违禁") || raw.contains("拦截"))
                            "图片内容违规，已被拦截" else raw.ifEmpty { "上传失败" }
                        repo.updateMessageUploadFailed(tempId, safeMsg)
                        MessagePollingService.updateMessageInFlow(chatId, tempId) { it.copy(uploadStatus = "FAILED", uploadProgress = 0f) }
                    }
                }
            } catch (e: Exception) {
                // This catches failures from compression, upload, the cast or the repository
                // calls. A null exception message falls back to the generic network-error text.
                // The repository is looked up again because the try block's repo is out of scope
                // here.
                e.printStackTrace()
                val repo2 = LocalMessageRepository.getInstance(appContext ?: context)
                repo2.updateMessageUploadFailed(tempId, e.message ?: "网络异常")
                MessagePollingService.updateMessageInFlow(chatId, tempId) { it.copy(uploadStatus = "FAILED", uploadProgress = 0f) }
            }
        }
    }

    /**
     * Reuses the existing local message id instead of creating a new placeholder. Both the DB and
     * the flow entry are reset to UPLOADING and 0 before compression starts.
     */
    fun retryImageUpload(
        context: Context, localMsgId: String, imageFile: File, chatId: String,
        isGroup: Boolean, isBurnAfterRead: Boolean, onSuccess: (() -> Unit)? = null
    ) {
        // The stored context is overwritten exactly as in startImageUpload, so a retry also
        // enables later deletes on this instance.
        attachContext(context)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val repo = LocalMessageRepository.getInstance(appContext ?: context)
                // Status and progress go to the database as two separate updates. The flow entry
                // is then reset in a single copy call.
                repo.updateMessageUploadStatus(localMsgId, "UPLOADING")
                repo.updateMessageUploadProgress(localMsgId, 0f)
                MessagePollingService.updateMessageInFlow(chatId, localMsgId) { it.copy(uploadStatus = "UPLOADING", uploadProgress = 0f) }

                val compressedFile = ImageUtils.compressImageFile(imageFile)
                repo.updateMessageUploadProgress(localMsgId, 0.3f)
                MessagePollingService.updateMessageInFlow(chatId, localMsgId) { it.copy(uploadProgress = 0.3f) }

                // From here on, the stages, milestones and error mapping match startImageUpload,
                // keyed by localMsgId instead of a fresh temporary id.
                val uploadResult = UserRepository.uploadImage(compressedFile, isGroup)
                when (uploadResult) {
                    is com.example.chatapp.network.Result.Success -> {
                        repo.updateMessageUploadProgress(localMsgId, 0.8f)
                        MessagePollingService.updateMessageInFlow(chatId, localMsgId) { it.copy(uploadProgress = 0.8f) }

                        val fileUrl = uploadResult.data as String
                        val sendResult = if (isGroup) UserRepository.sendGroupMessage(chatId, fileUrl, "image", isBurnAfterRead)
                        else UserRepository.sendMessage(chatId, fileUrl, "image", isBurnAfterRead)

                        when (sendResult) {
                            is com.example.chatapp.network.Result.Success -> {
                                val realMsg = when (val data = sendResult.data) {
                                    is ChatMessageDTO -> data.toLocalMessage(chatId)
                                    is GroupMessageDTO -> data.toLocalMessage(chatId)
                                    else -> null
                                }
                                if (realMsg != null) {
                                    // In the flow the retried entry is removed and the server
                                    // message appended, so it ends under the id the server message
                                    // carries.
                                    MessagePollingService.removeMessageFromFlow(chatId, localMsgId)
                                    MessagePollingService.appendMessageToFlow(chatId, realMsg)
                                    repo.replacePendingMessageWithServer(localMsgId, realMsg)
                                    if (isGroup) repo.updateGroupChatLastMessage(chatId, "[图片]", realMsg.sendTime, 0)
                                    else repo.updateChatLastMessage(chatId, "[图片]", realMsg.sendTime, 0)
                                }
                                withContext(Dispatchers.Main) { onSuccess?.invoke() }
                            }
                            is com.example.chatapp.network.Result.Error -> {
                                val safeMsg = sendResult.message ?: "消息发送失败"
                                repo.updateMessageUploadFailed(localMsgId, safeMsg)
                                MessagePollingService.updateMessageInFlow(chatId, localMsgId) { it.copy(uploadStatus = "FAILED", uploadProgress = 0f) }
                            }
                        }
                    }
                    is com.example.chatapp.network.Result.Error -> {
                        val raw = uploadResult.message ?: ""
                        val safeMsg = when {
                            // This is the same keyword check as the first upload path, written as
                            // a when block.
                            raw.contains("违规") || raw.contains("违禁") || raw.contains("拦截") -> "图片内容违规，已被拦截"
                            else -> raw.ifEmpty { "上传失败" }
                        }
                        repo.updateMessageUploadFailed(localMsgId, safeMsg)
                        MessagePollingService.updateMessageInFlow(chatId, localMsgId) { it.copy(uploadStatus = "FAILED", uploadProgress = 0f) }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val repo2 = LocalMessageRepository.getInstance(appContext ?: context)
                repo2.updateMessageUploadFailed(localMsgId, e.message ?: "网络异常")
                MessagePollingService.updateMessageInFlow(chatId, localMsgId) { it.copy(uploadStatus = "FAILED", uploadProgress = 0f) }
            }
        }
    }

    /**
     * Deletes the row permanently from the database, and also from the flow when chatId is given.
     * With the default empty chatId only the database row is removed.
     */
    fun deleteFailedImage(localMsgId: String, chatId: String = "") {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // If no context has been attached on this instance yet, the method returns without
                // deleting anything.
                val ctx = appContext ?: return@launch
                val repo = LocalMessageRepository.getInstance(ctx)
                repo.physicalDeleteMessageById(localMsgId)
            } catch (e: Exception) { e.printStackTrace(); return@launch }
            try {
                // Flow removal has its own try, so a failure here is only logged and does not
                // affect the completed database delete.
                if (chatId.isNotEmpty()) MessagePollingService.removeMessageFromFlow(chatId, localMsgId)
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    companion object {
        /**
         * Double-checked locking is used here: the volatile read skips the lock once an instance
         * exists, and the second null check inside synchronized stops two threads from each
         * creating one.
         */
        @Volatile private var instance: ImageUploadManager? = null

        fun getInstance(): ImageUploadManager {
            return instance ?: synchronized(this) {
                instance ?: ImageUploadManager().also { instance = it }
            }
        }
    }
}
