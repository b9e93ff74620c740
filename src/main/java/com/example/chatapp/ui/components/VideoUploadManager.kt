/*
 * Sends a video message in the background: the call returns at once, while a coroutine in
 * GlobalScope on the IO dispatcher adds a placeholder message, uploads an optional thumbnail,
 * uploads the video with progress, then asks the server to send the message. Each state change is
 * written twice, once to the local repository and once to the in-memory flow kept by
 * MessagePollingService, so the stored row and the on-screen bubble stay in step. The placeholder
 * is keyed by its pending ID. On success it is swapped for the server's message, and on failure it
 * is marked FAILED with progress reset to 0. retryVideoUpload reruns the same steps on an existing
 * placeholder, and deleteFailedVideo removes one.
 */
package com.example.chatapp.ui.components

import android.content.Context
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.data.local.toLocalMessage
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.util.TimeFormat
import com.example.chatapp.util.uploadVideoWithProgress
import com.example.chatapp.utils.ImageUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 视频发送管理器（后台上传）
 *
 * 管理流程：
 * 1. 立即创建 LocalMessage 插入本地库，UI 秒见气泡
 * 2. 后台协程：先压缩上传缩略图 → 再上传视频 → 发送服务器消息 → 替换 pending 消息
 * 3. 在 GlobalScope 中运行，不随界面销毁而中断
 * 4. 支持重新上传和删除
 */
class VideoUploadManager {

    /**
     * Holds one lazily created instance shared by every caller, so all uploads use the same
     * attached context.
     */
    companion object {
        @Volatile
        private var instance: VideoUploadManager? = null

        /**
         * The outer check skips the lock once the instance exists. The inner check, inside
         * synchronized, stops two threads that both saw null from each creating an instance.
         */
        fun getInstance(): VideoUploadManager {
            return instance ?: synchronized(this) {
                instance ?: VideoUploadManager().also { instance = it }
            }
        }
    }

    @Volatile
    private var appContext: Context? = null

    /** 保存 Application context 供后台协程使用 */
    fun attachContext(context: Context) {
        // Keeps the application context rather than the one passed in, so a coroutine that
        // outlives a screen does not keep that screen's context alive.
        appContext = context.applicationContext
    }

    /**
     * 开始上传视频（后台协程）
     *
     * @param context 调用方 Context（用于获取 Application context，并作为备用）
     * @param videoFile 视频文件
     * @param thumbnailPath 本地缩略图路径
     * @param chatId 聊天 ID
     * @param isGroup 是否群聊
     */
    fun startVideoUpload(
        context: Context,
        videoFile: File,
        thumbnailPath: String?,
        durationSeconds: Int,
        chatId: String,
        isGroup: Boolean
    ) {
        // Attached before anything else, because deleteFailedVideo returns without doing anything
        // while no context is attached.
        attachContext(context)

        // 生成 pending ID
        val localMsgId = "pending_${System.currentTimeMillis()}_${System.nanoTime() % 1000}"

        // 构造本地消息并插入（UI 立即可见）
        val now = TimeFormat.nowString()
        // Falls back to an empty sender ID when SessionManager has no user ID. Name and avatar are
        // passed through as SessionManager holds them.
        val userId = SessionManager.userId ?: ""
        val userName = SessionManager.name
        val userAvatar = SessionManager.avatar

        // The placeholder uses the local file path as its content and starts at progress 0 with
        // status UPLOADING. A null thumbnail path is stored as an empty string.
        val localMessage = LocalMessage(
            messageId = localMsgId,
            chatId = chatId,
            senderId = userId,
            senderName = userName,
            senderAvatar = userAvatar,
            content = videoFile.absolutePath,
            type = "video",
            sendTime = now,
            localVideoPath = videoFile.absolutePath,
            localThumbnailPath = thumbnailPath ?: "",
            uploadProgress = 0f,
            uploadStatus = "UPLOADING"
        )

        // 在后台协程中完成全部流程
        GlobalScope.launch(Dispatchers.IO) {
            // Any exception from here to the end of the send step lands in the catch below, which
            // marks the placeholder FAILED.
            try {
                // Uses the caller's context if no application context is attached when the
                // coroutine starts.
                val appCtx = appContext ?: context
                val localRepo = LocalMessageRepository.getInstance(appCtx)

                // 先插入本地库（UI 立即可见，气泡秒出）
                MessagePollingService.appendMessageToFlow(chatId, localMessage)
                // The flow is updated before the database, so the bubble can appear before the
                // insert completes.
                localRepo.insertMessage(localMessage)

                // 更新会话列表预览（显示正在发送）
                if (isGroup) {
                    // Only group chats get a preview update at this point. A one-to-one chat's
                    // preview is set only after the server accepts the message.
                    localRepo.updateGroupChatLastMessage(chatId, "[视频]", now, 0)
                }

                // ① 上传缩略图（若有）
                var thumbnailUrl = ""
                // A missing thumbnail is not fatal. A null path, a file that no longer exists or a
                // failed image upload all leave thumbnailUrl empty, and the video is then sent
                // without one.
                if (thumbnailPath != null) {
                    val thumbFile = File(thumbnailPath)
                    if (thumbFile.exists()) {
                        val compressedThumb = ImageUtils.compressImageFile(thumbFile)
                        val thumbResult = UserRepository.uploadImage(compressedThumb, isGroup)
                        if (thumbResult is Result.Success) {
                            // A successful image upload's data is taken as the URL string. A
                            // non-String value would throw here and be handled by the catch below.
                            thumbnailUrl = thumbResult.data as String
                        }
                    }
                }

                // ② 上传视频
                val videoResult = uploadVideoWithProgress(
                    file = videoFile,
                    isGroup = isGroup,
                    onProgress = { progress ->
                        // 上传进度映射到 10%-95%
                        val scaledProgress = 0.1f + progress * 0.85f
                        runBlocking {
                            // Uploader progress p in 0..1 is stored as 0.1 + p × 0.85, so 0 → 0.1,
                            // 0.5 → 0.525 and 1 → 0.95. The last 5% is left for the send call.
                            // Each update finishes before the callback returns, so updates are
                            // applied in order.
                            localRepo.updateMessageUploadProgress(localMsgId, scaledProgress)
                            // The same scaled value goes into the in-memory flow, so the bubble's
                            // progress matches the stored value.
                            MessagePollingService.updateMessageInFlow(chatId, localMsgId) { msg ->
                                msg.copy(uploadProgress = scaledProgress)
                            }
                        }
                    }
                )

                // A null URL is the only failure signal checked from the video upload. When the
                // uploader gives no error text, a default message is recorded.
                val videoUrl = videoResult.url
                if (videoUrl == null) {
                    // 视频上传失败
                    val errorMsg = videoResult.error ?: "上传失败"
                    localRepo.updateMessageUploadFailed(localMsgId, errorMsg)
                    MessagePollingService.updateMessageInFlow(chatId, localMsgId) { msg ->
                        msg.copy(uploadStatus = "FAILED", uploadProgress = 0f)
                    }
                    // Ends the coroutine, so no send request is made for a video that did not
                    // upload.
                    return@launch
                }

                // ③ 进度 → 95%（准备发送消息）
                localRepo.updateMessageUploadProgress(localMsgId, 0.95f)
                // Progress is fixed at 0.95 while the send call runs. The bubble only leaves this
                // state when the placeholder is replaced or marked FAILED.
                MessagePollingService.updateMessageInFlow(chatId, localMsgId) { msg ->
                    msg.copy(uploadProgress = 0.95f)
                }

                // ④ 拼接 content：videoUrl|thumbnailUrl（若有缩略图）
                val finalContent = if (thumbnailUrl.isNotEmpty()) {
                    "$videoUrl|$thumbnailUrl"
                } else {
                    // Example: with video URL V and thumbnail URL T the content is "V|T"; without
                    // a thumbnail it is just "V". Code reading this content has to accept both
                    // forms.
                    videoUrl
                }

                // ⑤ 调用真实发送 API
                val sendResult: Result<Any> = if (isGroup) {
                    // The chat ID doubles as the group ID for group sends. One-to-one video
                    // messages are always sent with burn-after-read off.
                    UserRepository.sendGroupMessage(
                        groupId = chatId,
                        content = finalContent,
                        type = "video"
                    )
                } else {
                    UserRepository.sendMessage(
                        chatId = chatId,
                        content = finalContent,
                        type = "video",
                        isBurnAfterRead = false
                    )
                }

                // ⑥ 处理发送结果
                when (sendResult) {
                    is Result.Success<Any> -> {
                        val data = sendResult.data
                        // Only the two known DTO types become a server message. Any other data
                        // gives null, and the placeholder is then left as it is, UPLOADING at
                        // 0.95.
                        val serverMessage = when (data) {
                            is ChatMessageDTO -> data.toLocalMessage(chatId)
                            is GroupMessageDTO -> data.toLocalMessage(chatId)
                            else -> null
                        }

                        // The placeholder is removed from the flow before the server message is
                        // appended, so the flow does not hold both copies at once. The stored row
                        // is then replaced.
                        if (serverMessage != null) {
                            // 从 StateFlow 移除 pending
                            MessagePollingService.removeMessageFromFlow(chatId, localMsgId)
                            // 添加真实消息到 StateFlow
                            MessagePollingService.appendMessageToFlow(chatId, serverMessage)
                            // 将本地 pending 替换为服务器真实消息
                            localRepo.replacePendingMessageWithServer(localMsgId, serverMessage)

                            // 更新会话列表预览
                            if (isGroup) {
                                // The preview time now comes from the server message rather than
                                // the local time written when the placeholder was created.
                                localRepo.updateGroupChatLastMessage(chatId, "[视频]", serverMessage.sendTime, 0)
                            } else {
                                localRepo.updateChatLastMessage(chatId, "[视频]", serverMessage.sendTime, 0)
                            }
                        }
                    }
                    is Result.Error -> {
                        // 发送失败
                        localRepo.updateMessageUploadFailed(localMsgId, sendResult.message ?: "消息发送失败")
                        // A send error resets the bubble the same way an upload failure does,
                        // leaving a FAILED placeholder that retryVideoUpload can reuse.
                        MessagePollingService.updateMessageInFlow(chatId, localMsgId) { msg ->
                            msg.copy(uploadStatus = "FAILED", uploadProgress = 0f)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The context and repository are looked up again because the ones from the try
                // block are out of scope here.
                val appCtx = appContext ?: context
                val localRepo = LocalMessageRepository.getInstance(appCtx)
                // An exception with no message is recorded with the network-error default text.
                localRepo.updateMessageUploadFailed(localMsgId, e.message ?: "网络异常")
                MessagePollingService.updateMessageInFlow(chatId, localMsgId) { msg ->
                    msg.copy(uploadStatus = "FAILED", uploadProgress = 0f)
                }
            }
        }
    }

    /**
     * 重新上传视频
     *
     * @param localMsgId 原本地消息 ID
     * @param videoFile 视频文件
     * @param thumbnailPath 本地缩略图路径
     * @param chatId 聊天 ID
     * @param isGroup 是否群聊
     */
    fun retryVideoUpload(
        context: Context,
        localMsgId: String,
        videoFile: File,
        thumbnailPath: String?,
        durationSeconds: Int,
        chatId: String,
        isGroup: Boolean
    ) {
        // No new placeholder is created here. localMsgId must name the existing pending message,
        // which keeps its original ID through the retry.
        attachContext(context)

        GlobalScope.launch(Dispatchers.IO) {
            try {
                val appCtx = appContext ?: context
                val localRepo = LocalMessageRepository.getInstance(appCtx)

                // 更新状态为上传中
                localRepo.updateMessageUploadStatus(localMsgId, "UPLOADING")
                // Status and progress are reset in the flow, then progress is reset in storage. A
                // FAILED bubble therefore shows as uploading from 0 again.
                MessagePollingService.updateMessageInFlow(chatId, localMsgId) { msg ->
                    msg.copy(uploadStatus = "UPLOADING", uploadProgress = 0f)
                }
                localRepo.updateMessageUploadProgress(localMsgId, 0f)

                // 上传缩略图
                var thumbnailUrl = ""
                // The thumbnail is compressed and uploaded again on every retry, with the same
                // non-fatal handling as the first attempt.
                if (thumbnailPath != null) {
                    val thumbFile = File(thumbnailPath)
                    if (thumbFile.exists()) {
                        val compressedThumb = ImageUtils.compressImageFile(thumbFile)
                        val thumbResult = UserRepository.uploadImage(compressedThumb, isGroup)
                        if (thumbResult is Result.Success) {
                            thumbnailUrl = thumbResult.data as String
                        }
                    }
                }

                // 上传视频
                val videoResult = uploadVideoWithProgress(
                    file = videoFile,
                    isGroup = isGroup,
                    onProgress = { progress ->
                        val scaledProgress = 0.1f + progress * 0.85f
                        GlobalScope.launch(Dispatchers.IO) {
                            // Each progress update is launched as its own IO coroutine, so the
                            // upload callback returns without waiting for the database or flow
                            // write.
                            localRepo.updateMessageUploadProgress(localMsgId, scaledProgress)
                            MessagePollingService.updateMessageInFlow(chatId, localMsgId) { msg ->
                                msg.copy(uploadProgress = scaledProgress)
                            }
                        }
                    }
                )

                // From here the steps mirror startVideoUpload. A missing URL or a send error marks
                // the message FAILED, and a recognised server reply replaces the placeholder.
                val videoUrl = videoResult.url
                if (videoUrl == null) {
                    val errorMsg = videoResult.error ?: "上传失败"
                    localRepo.updateMessageUploadFailed(localMsgId, errorMsg)
                    MessagePollingService.updateMessageInFlow(chatId, localMsgId) { msg ->
                        msg.copy(uploadStatus = "FAILED", uploadProgress = 0f)
                    }
                    return@launch
                }

                // 进度 → 95%
                localRepo.updateMessageUploadProgress(localMsgId, 0.95f)
                MessagePollingService.updateMessageInFlow(chatId, localMsgId) { msg ->
                    msg.copy(uploadProgress = 0.95f)
                }

                val finalContent = if (thumbnailUrl.isNotEmpty()) {
                    "$videoUrl|$thumbnailUrl"
                } else {
                    videoUrl
                }

                // 发送消息
                val sendResult: Result<Any> = if (isGroup) {
                    UserRepository.sendGroupMessage(
                        groupId = chatId,
                        content = finalContent,
                        type = "video"
                    )
                } else {
                    UserRepository.sendMessage(
                        chatId = chatId,
                        content = finalContent,
                        type = "video",
                        isBurnAfterRead = false
                    )
                }

                when (sendResult) {
                    is Result.Success<Any> -> {
                        val data = sendResult.data
                        val serverMessage = when (data) {
                            is ChatMessageDTO -> data.toLocalMessage(chatId)
                            is GroupMessageDTO -> data.toLocalMessage(chatId)
                            else -> null
                        }

                        if (serverMessage != null) {
                            MessagePollingService.removeMessageFromFlow(chatId, localMsgId)
                            MessagePollingService.appendMessageToFlow(chatId, serverMessage)
                            localRepo.replacePendingMessageWithServer(localMsgId, serverMessage)

                            // On a retry this is the only preview update, for group and one-to-one
                            // chats alike, since the retry path writes no preview when it starts.
                            if (isGroup) {
                                localRepo.updateGroupChatLastMessage(chatId, "[视频]", serverMessage.sendTime, 0)
                            } else {
                                localRepo.updateChatLastMessage(chatId, "[视频]", serverMessage.sendTime, 0)
                            }
                        }
                    }
                    is Result.Error -> {
                        localRepo.updateMessageUploadFailed(localMsgId, sendResult.message ?: "消息发送失败")
                        MessagePollingService.updateMessageInFlow(chatId, localMsgId) { msg ->
                            msg.copy(uploadStatus = "FAILED", uploadProgress = 0f)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val appCtx = appContext ?: context
                val localRepo = LocalMessageRepository.getInstance(appCtx)
                localRepo.updateMessageUploadFailed(localMsgId, e.message ?: "网络异常")
                MessagePollingService.updateMessageInFlow(chatId, localMsgId) { msg ->
                    msg.copy(uploadStatus = "FAILED", uploadProgress = 0f)
                }
            }
        }
    }

    /**
     * 删除失败的视频消息
     */
    fun deleteFailedVideo(localMsgId: String, chatId: String = "") {
        // Runs in the background. With no attached context it returns at once and nothing is
        // deleted.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val ctx = appContext ?: return@launch
                val localRepo = LocalMessageRepository.getInstance(ctx)
                // The stored row is removed by its ID before the flow is touched.
                localRepo.physicalDeleteMessageById(localMsgId)
                // With the default empty chatId the flow is left unchanged, so the bubble stays in
                // the in-memory list even though its row is gone.
                if (chatId.isNotEmpty()) {
                    MessagePollingService.removeMessageFromFlow(chatId, localMsgId)
                }
            } catch (e: Exception) {
                // Failures are only printed. The caller gets no signal that the delete did not
                // happen.
                e.printStackTrace()
            }
        }
    }
}
