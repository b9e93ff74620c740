/*
 * Wraps the DAOs of AppDatabase behind suspend methods for messages, one-to-one chats, group
 * chats, friends and cleared-chat markers. It also caches voice and video files under the app's
 * files directory. Most methods forward to a single DAO call. A few run several calls in a fixed
 * order: replacing a pending message, recording an upload failure, replacing the friend list and
 * wiping all data. Deleting a chat's messages also emits the chat id on a companion-level flow
 * that every instance exposes as clearEvent, and getInstance hands out one shared repository.
 */
package com.example.chatapp.data.local

import android.content.Context
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.entity.ClearedChat
import com.example.chatapp.data.local.entity.LocalChat
import com.example.chatapp.data.local.entity.LocalFriend
import com.example.chatapp.data.local.entity.LocalGroupChat
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * 本地消息仓库：会话、消息、群聊、好友与清空记录，全部经由 AppDatabase 的 DAO。
 */
class LocalMessageRepository(context: Context) {
    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton doesn't
     * hold on to an Activity.
     */
    private val appContext = context.applicationContext
    private val db = AppDatabase.getInstance(appContext)
    val messageDao = db.messageDao()
    private val chatDao = db.chatDao()
    private val groupChatDao = db.groupChatDao()
    private val friendDao = db.friendDao()
    private val clearedChatDao = db.clearedChatDao()
    /**
     * A plain client with no interceptors, used by downloadVoiceIfNeeded, so voice downloads go
     * out without the app's auth header.
     */
    val okHttpClient: OkHttpClient = OkHttpClient()

    /** 历史消息清空事件（chatId），所有实例共用 */
    val clearEvent: Flow<String> = clearEvents

    // ── 消息 ──
    suspend fun insertMessage(message: LocalMessage) = messageDao.insertMessage(message)

    /**
     * Only the burned flag of the stored row with msg.id is set; no row is inserted.
     */
    suspend fun insertBurnMessage(chatId: String, msg: Message) = messageDao.updateMessageBurned(msg.id, true)

    /**
     * Takes the first emission of the DAO flow as a one-time snapshot; later database changes are
     * not seen by the caller.
     */
    suspend fun getMessagesByChatId(chatId: String): List<LocalMessage> =
        messageDao.getMessagesByChatId(chatId).first()

    suspend fun getMessageById(messageId: String): LocalMessage? = messageDao.getMessageById(messageId)

    suspend fun deleteMessages(chatId: String, messageIds: List<String>) = messageDao.markMessagesDeleted(messageIds)

    /**
     * The event is emitted only after the DAO delete returns, so a collector that reloads the chat
     * finds it already empty.
     */
    suspend fun deleteMessagesByChatId(chatId: String) {
        messageDao.deleteMessagesByChatId(chatId)
        clearEvents.tryEmit(chatId)
    }

    suspend fun physicalDeleteMessageById(messageId: String) = messageDao.deleteMessageById(messageId)

    suspend fun softDeleteMessageById(messageId: String) = messageDao.markMessageDeleted(messageId)

    suspend fun softDeleteMessagesByIds(messageIds: List<String>) = messageDao.markMessagesDeleted(messageIds)

    suspend fun updateMessageRecalled(messageId: String, isRecalled: Boolean) =
        messageDao.updateMessageRecalled(messageId, isRecalled)

    suspend fun updateLocalBurned(messageId: String, isBurned: Boolean) = messageDao.updateMessageBurned(messageId, isBurned)

    suspend fun updateMessageUploadStatus(messageId: String, status: String) =
        messageDao.updateMessageUploadStatus(messageId, status)

    suspend fun updateMessageUploadProgress(messageId: String, progress: Float) =
        messageDao.updateMessageUploadProgress(messageId, progress)

    suspend fun updateMessageUploadFailed(messageId: String, reason: String) {
        messageDao.updateMessageUploadFailed(messageId, reason)
        // The DAO writes 'failed'; toDomain and the flows read "FAILED".
        messageDao.updateMessageUploadStatus(messageId, "FAILED")
    }

    /** 用服务器返回的消息替换本地待发送消息 */
    suspend fun replacePendingMessageWithServer(localId: String, serverMessage: LocalMessage) {
        // Delete comes before insert, so if the server row reuses localId, the server row is the
        // one left in place.
        messageDao.deleteMessageById(localId)
        messageDao.insertMessage(serverMessage)
    }

    suspend fun getChatCount(): Int = messageDao.getChatCount()

    /** 清空记录时间之前的消息不再同步进本地 */
    suspend fun getBaselineTime(chatId: String): String? =
        clearedChatDao.getAllClearedChats().find { it.chatId == chatId }?.let { TimeFormat.fromTimestamp(it.clearedAt) }

    /**
     * Creates filesDir/videos when needed and names the file messageId + ext; for example ("m1",
     * ".mp4") gives videos/m1.mp4. The file itself is not created here.
     */
    fun getVideoFile(messageId: String, ext: String): File =
        File(appContext.filesDir, "videos").apply { mkdirs() }.let { File(it, messageId + ext) }

    /** 已下载到本地且文件仍在的视频路径，没有则为 null */
    suspend fun getCachedMediaPath(url: String): String? =
        messageDao.getLocalVideoPathByUrl(url)?.takeIf { File(it).exists() }

    /** 返回本地语音路径；下载失败时为 null */
    suspend fun downloadVoiceIfNeeded(messageId: String, url: String): String? = withContext(Dispatchers.IO) {
        // The query string is dropped before looking for an extension, so ".../a.amr?sig=x" gives
        // ".amr".
        val base = url.substringBefore("?")
        // A dot counts only if it comes after the last slash; ".../v1.2/voice" has no dot in its
        // last segment and falls back to ".m4a".
        val ext = if (base.lastIndexOf('.') > base.lastIndexOf('/')) base.substring(base.lastIndexOf('.')) else ".m4a"
        val localFile = File(appContext.filesDir, "voices").apply { mkdirs() }.let { File(it, messageId + ext) }
        // A non-empty file already on disk is returned with no network call and no DAO update.
        if (localFile.exists() && localFile.length() > 0) return@withContext localFile.absolutePath
        // Any exception during the request or the copy deletes the partly written file and returns
        // null, so the next call starts the download again.
        try {
            okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                response.body?.byteStream()?.use { input ->
                    localFile.outputStream().use { output -> input.copyTo(output) }
                }
            }
            // The path is stored only after the copy has finished, so a stored path refers to a
            // completed download.
            messageDao.updateLocalVoicePath(messageId, localFile.absolutePath)
            localFile.absolutePath
        } catch (e: Exception) { e.printStackTrace(); localFile.delete(); null }
    }

    // ── 单聊会话 ──
    suspend fun getAllLocalChats(): List<LocalChat> = chatDao.getAllChats()

    suspend fun getAllLocalChatsIncludeHidden(): List<LocalChat> = chatDao.getAllChatsIncludeHidden()

    /** 已有的会话保持不变 */
    suspend fun ensureChatExists(chat: LocalChat) = chatDao.insertChats(listOf(chat))

    /** unreadCount is added to the stored count: 0 updates only the preview */
    suspend fun updateChatLastMessage(chatId: String, lastMessage: String, lastMessageTime: String, unreadCount: Int) =
        chatDao.updateChatLastMessage(chatId, lastMessage, lastMessageTime, unreadCount)

    suspend fun clearChatUnreadCount(chatId: String) = chatDao.clearUnreadCount(chatId)

    suspend fun syncUnreadCount(chatId: String, unreadCount: Int) = chatDao.syncUnreadCount(chatId, unreadCount)

    suspend fun updateChatMute(chatId: String, isMuted: Boolean) = chatDao.updateChatMute(chatId, isMuted)

    suspend fun updateChatTargetNameByTargetId(targetId: String, targetName: String) =
        chatDao.updateChatTargetNameByTargetId(targetId, targetName)

    suspend fun deleteChatByTargetId(targetId: String) = chatDao.deleteChatByTargetId(targetId)

    /**
     * This marker is the row getBaselineTime reads; unmarkChatCleared removes that baseline again.
     */
    suspend fun markChatCleared(chatId: String) = clearedChatDao.insertClearedChat(ClearedChat(chatId))

    suspend fun unmarkChatCleared(chatId: String) = clearedChatDao.deleteClearedChat(chatId)

    // ── 群聊会话 ──
    suspend fun getAllLocalGroupChats(): List<LocalGroupChat> = groupChatDao.getAllGroupChats()

    suspend fun getAllLocalGroups(): List<LocalGroupChat> = groupChatDao.getAllGroupChatsIncludeHidden()

    /** 已有的群聊保持不变 */
    suspend fun ensureGroupChatExists(groupChat: LocalGroupChat) = groupChatDao.insertGroupChats(listOf(groupChat))

    /** unreadCount is added to the stored count: 0 updates only the preview */
    suspend fun updateGroupChatLastMessage(groupId: String, lastMessage: String, lastMessageTime: String, unreadCount: Int) =
        groupChatDao.updateGroupChatLastMessage(groupId, lastMessage, lastMessageTime, unreadCount)

    suspend fun updateGroupChatInfo(groupId: String, name: String, avatar: String, memberCount: Int, remark: String) =
        groupChatDao.updateGroupChatInfo(groupId, name, avatar, memberCount, remark)

    suspend fun updateGroupChatMute(groupId: String, isMuted: Boolean) = groupChatDao.updateGroupMute(groupId, isMuted)

    suspend fun clearGroupChatUnreadCount(groupId: String) = groupChatDao.clearUnreadCount(groupId)

    suspend fun deleteGroupChat(groupId: String) = groupChatDao.deleteGroupChat(groupId)

    // ── 好友 ──
    suspend fun getAllLocalFriends(): List<LocalFriend> = friendDao.getAllFriends()

    /** 以服务器好友列表整体替换本地缓存 */
    suspend fun saveFriends(friends: List<LocalFriend>) {
        // Delete-all comes first, so friends missing from the new list disappear, and an empty
        // list leaves the cache empty.
        friendDao.deleteAllFriends()
        friendDao.insertFriends(friends)
    }

    suspend fun updateFriendRemark(friendId: String, remark: String) = friendDao.updateFriendRemark(friendId, remark)

    suspend fun updateFriendStatus(friendId: String, status: String) = friendDao.updateFriendStatus(friendId, status)

    suspend fun deleteFriend(friendId: String) = friendDao.deleteFriend(friendId)

    /** 退出登录/清除缓存：清空全部本地数据 */
    suspend fun clearAllLocalData() {
        // Wipes all five stores, including the cleared-chat markers, so no sync baseline survives;
        // no clearEvent is emitted.
        messageDao.deleteAllMessages()
        chatDao.deleteAllChats()
        groupChatDao.deleteAllGroupChats()
        friendDao.deleteAllFriends()
        clearedChatDao.deleteAll()
    }

    companion object {
        /**
         * Replay is 0, so only collectors that are active at the time of emission get the chat id.
         * tryEmit returns false once 16 events are waiting on a slow collector.
         */
        private val clearEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)

        @Volatile
        private var INSTANCE: LocalMessageRepository? = null

        /**
         * Synchronized, so concurrent first calls build only one repository. The first caller's
         * context decides the stored application context, and later contexts are ignored.
         */
        @Synchronized
        fun getInstance(context: Context): LocalMessageRepository =
            INSTANCE ?: LocalMessageRepository(context).also { INSTANCE = it }
    }
}
