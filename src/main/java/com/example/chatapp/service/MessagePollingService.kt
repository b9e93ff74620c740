/*
 * A foreground service that keeps local chat data in step with the server while the user is logged
 * in. It registers a WebSocket handler and also polls every five seconds. WebSocket events,
 * polling and syncOnce all lead to checkNewMessages, which a mutex runs one pass at a time. Each
 * pass refreshes chat and group rows, stores new messages and merges them into per-chat StateFlows
 * that chat screens collect, then updates the badge and posts the notifications gathered during
 * the pass. The companion holds the flows, the chat being viewed and the chats marked read, so
 * screens can reach this state without binding to the service.
 */
package com.example.chatapp.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.example.chatapp.App
import com.example.chatapp.data.RecallManager
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.deduplicateAndInsert
import com.example.chatapp.data.local.entity.LocalChat
import com.example.chatapp.data.local.entity.LocalGroupChat
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.data.local.toLocalMessage
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.WebSocketManager
import com.example.chatapp.notification.BadgeHelper
import com.example.chatapp.notification.NotificationHelper
import com.example.chatapp.ui.util.MessageFormat
import com.example.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

/**
 * 后台消息服务
 * WebSocket 实时推送 + 定时轮询同步会话和消息，写入本地数据库和各聊天的消息流，并显示新消息通知
 */
class MessagePollingService : Service() {

    companion object {
        private const val TAG = "MessagePollingService"
        /**
         * This is the delay after one pass finishes, so passes never overlap and the real period
         * grows when a sync is slow.
         */
        private const val POLL_INTERVAL = 5_000L
        /**
         * refreshServiceChatUnreadCount sends this action limited to this package, with the count
         * in the "count" extra.
         */
        const val ACTION_SERVICE_CHAT_UNREAD_UPDATED = "com.example.chatapp.SERVICE_CHAT_UNREAD_UPDATED"

        /**
         * Set in onCreate and cleared in onDestroy only while it still points to that service, so
         * companion calls reach the running instance or do nothing.
         */
        @Volatile
        private var instance: MessagePollingService? = null

        // 每个聊天一个消息流，聊天页面订阅
        private val chatMessageFlows = ConcurrentHashMap<String, MutableStateFlow<List<LocalMessage>>>()

        // 当前正在查看的聊天（不通知、不计未读）
        @Volatile
        private var currentViewingChatId: String? = null

        // 已标记为已读的私聊/群聊，轮询时不恢复服务器的未读数
        private val markedReadChats = ConcurrentHashMap.newKeySet<String>()
        private val markedReadGroups = ConcurrentHashMap.newKeySet<String>()

        private var onlineStatusListener: ((String, String) -> Unit)? = null

        /**
         * Uses startForegroundService, which is why onCreate calls startForeground first.
         */
        fun startService(context: Context) {
            context.startForegroundService(Intent(context, MessagePollingService::class.java))
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, MessagePollingService::class.java))
        }

        /**
         * 回到前台时立即同步一次；服务未运行而已登录时启动服务（启动后首先同步）
         */
        fun syncOnce(context: Context) {
            val service = instance
            // Runs on the service's own scope, so this sync takes the same mutex as polling and
            // waits its turn.
            if (service != null) service.scope.launch { service.checkNewMessages() }
            else if (SessionManager.isLoggedIn()) startService(context)
        }

        /**
         * getOrPut creates an empty flow on first access, so a screen can subscribe before any
         * message for that chat arrives.
         */
        private fun flowOf(chatId: String): MutableStateFlow<List<LocalMessage>> =
            chatMessageFlows.getOrPut(chatId) { MutableStateFlow(emptyList()) }

        fun getChatMessagesFlow(chatId: String): Flow<List<LocalMessage>> = flowOf(chatId)

        fun getChatMessageFlow(chatId: String): Flow<List<LocalMessage>> = getChatMessagesFlow(chatId)

        /**
         * An existing flow gets a new value rather than a new object, so current collectors keep
         * their subscription.
         */
        fun initChatMessageFlow(chatId: String, messages: List<LocalMessage>) {
            val existing = chatMessageFlows[chatId]
            if (existing != null) {
                existing.value = messages.sortedWith(InitChatFlowLocalMessageComparator<LocalMessage>())
            } else {
                chatMessageFlows[chatId] = MutableStateFlow(messages.sortedWith(InitChatFlowLocalMessageSortedComparator<LocalMessage>()))
            }
        }

        /**
         * update reruns its lambda if the list changed concurrently, so the duplicate check and
         * the append act as one step.
         */
        fun appendMessageToFlow(chatId: String, message: LocalMessage) {
            // 同一条消息（WebSocket 与轮询都可能送达）只出现一次
            flowOf(chatId).update { list -> if (list.any { it.messageId == message.messageId }) list else list + message }
        }

        /**
         * Does nothing for a chat that has no flow, whereas appendMessageToFlow creates one.
         */
        fun updateMessageInFlow(chatId: String, messageId: String, transform: (LocalMessage) -> LocalMessage) {
            chatMessageFlows[chatId]?.update { list -> list.map { if (it.messageId == messageId) transform(it) else it } }
        }

        fun removeMessageFromFlow(chatId: String, messageId: String) {
            chatMessageFlows[chatId]?.update { list -> list.filter { it.messageId != messageId } }
        }

        fun clearChatMessageFlow(chatId: String) {
            chatMessageFlows[chatId]?.value = emptyList()
        }

        /**
         * 把轮询得到的新消息合入已打开的消息流（已在流中的保留本地状态），按发送时间排序
         */
        private fun mergeMessagesToFlow(chatId: String, messages: List<LocalMessage>) {
            // Only chats with a flow already in the map are touched. For example, list [a, b]
            // merged with new [b, c] gives a, b and c re-sorted, and the in-flow copy of b is
            // kept.
            chatMessageFlows[chatId]?.update { list ->
                val ids = list.map { it.messageId }.toSet()
                (list + messages.filter { it.messageId !in ids }).sortedWith(MergeMessagesLocalMessageComparator<LocalMessage>())
            }
        }

        fun setCurrentViewingChatId(chatId: String?) {
            currentViewingChatId = chatId
        }

        fun clearChatMarkedRead(chatId: String) {
            markedReadChats.remove(chatId)
        }

        fun clearGroupMarkedRead(groupId: String) {
            markedReadGroups.remove(groupId)
        }

        /**
         * The mark is recorded even when no service is running, so the next pass stores 0 unread
         * for this chat. The server update is launched only when an instance exists.
         */
        fun markChatAsReadAndSync(chatId: String, isGroup: Boolean) {
            if (isGroup) markedReadGroups.add(chatId) else markedReadChats.add(chatId)
            val service = instance ?: return
            service.scope.launch { com.example.chatapp.service.markChatAsReadAndSync(isGroup, chatId, service) }
        }

        /**
         * 用户在聊天页发出消息后更新会话列表里的预览
         */
        suspend fun updateChatPreview(chatId: String, preview: String) {
            // Treats chatId as a group if it appears among getAllLocalGroupChats, and as a private
            // chat otherwise.
            val repo = LocalMessageRepository.getInstance(App.instance)
            val now = TimeFormat.nowString()
            if (repo.getAllLocalGroupChats().any { it.groupId == chatId }) {
                repo.updateGroupChatLastMessage(chatId, preview, now, 0)
            } else {
                repo.updateChatLastMessage(chatId, preview, now, 0)
            }
        }

        fun setOnlineStatusListener(listener: ((String, String) -> Unit)?) {
            onlineStatusListener = listener
        }

        /** Clears the listener only while it is still this one, so a page leaving late keeps the next page's. */
        fun clearOnlineStatusListener(listener: (String, String) -> Unit) {
            if (onlineStatusListener === listener) onlineStatusListener = null
        }
    }

    // 一次同步失败只记日志，不影响后续同步
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.e(TAG, "同步消息失败", e) })
    /**
     * Used to post online-status callbacks onto the main thread for the UI listener.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * checkNewMessages reads and writes the sync cursors, hasSynced and notifiedFriendRequests,
     * and WebSocket events, polling and syncOnce can start it at the same moment.
     */
    private val syncMutex = Mutex()
    private var pollingJob: Job? = null
    private var webSocketHandler: ChatWebSocketHandler? = null
    /**
     * Assigned in onCreate, before any start command begins polling.
     */
    private lateinit var repository: LocalMessageRepository

    // 上次同步到的最新消息时间，空表示从头同步
    private var lastChatSyncTime = ""
    private var lastGroupSyncTime = ""
    // 首次同步只建立本地数据，不通知
    private var hasSynced = false
    /**
     * Touched only inside checkNewMessages under syncMutex; it is kept in memory, so it starts
     * empty each time the service is created.
     */
    private val notifiedFriendRequests = HashSet<String>()

    override fun onCreate() {
        super.onCreate()
        try {
            // If this call fails, the failure is logged and the service goes on starting anyway.
            startForeground(NotificationHelper.NOTIFICATION_ID_SERVICE, NotificationHelper.getServiceNotification(this))
        } catch (e: Exception) {
            Log.e(TAG, "startForeground 失败", e)
        }
        repository = LocalMessageRepository.getInstance(this)
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start without a session stops at once and asks not to be restarted; with a session,
        // START_STICKY below lets the system recreate the service after it is killed.
        if (!SessionManager.isLoggedIn()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands don't register a second handler, and startPolling guards itself
        // the same way.
        if (webSocketHandler == null) setupWebSocket()
        RecallManager.getInstance(this).startPolling()
        startPolling()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Polling and the socket are stopped before scope.cancel ends any pass still running.
        pollingJob?.cancel()
        webSocketHandler?.unregister()
        webSocketHandler = null
        WebSocketManager.getInstance().disconnect()
        if (instance === this) instance = null
        scope.cancel()
    }

    /**
     * 连接 WebSocket 并注册聊天消息处理器
     */
    private fun setupWebSocket() {
        // If the user id or token is missing, no handler is stored, so a later start command tries
        // again.
        val userId = SessionManager.userId ?: return
        val token = SessionManager.token ?: return
        webSocketHandler = ChatWebSocketHandler(
            this,
            userId,
            onNewMessage = { message -> scope.launch { onWebSocketMessage(message) } },
            onChatUpdate = { _, _ -> scope.launch { checkNewMessages() } },
            onGroupUpdate = { scope.launch { checkNewMessages() } },
            onServiceMessage = { scope.launch { refreshServiceChatUnreadCount() } },
            onOnlineStatus = { id, status -> mainHandler.post { onlineStatusListener?.invoke(id, status) } }
        ).also { it.register() }
        WebSocketManager.getInstance().connect(userId, token, ApiClient.baseUrl)
        scope.launch { refreshUnreadAfterSetup() }
    }

    /**
     * WebSocket 推来的新消息已入库：通知（自己发的、正在查看的、免打扰的除外），再同步会话
     */
    private suspend fun onWebSocketMessage(message: LocalMessage) {
        if (!message.isSelf && message.chatId != currentViewingChatId) {
            // The group row is checked first. A match gets a group notification keyed by the group
            // id; otherwise a private notification is keyed by the sender id.
            val group = repository.getAllLocalGroups().firstOrNull { it.groupId == message.chatId }
            val chat = repository.getAllLocalChatsIncludeHidden().firstOrNull { it.chatId == message.chatId }
            val content = MessageFormat.formatPreview(message.content)
            // 本地还没有的会话由随后的同步通知
            if (group != null && !group.isMuted) NotificationHelper.showChatNotification(this, group.groupId, content, "group")
            else if (chat != null && !chat.isMuted) NotificationHelper.showChatNotification(this, message.senderId, content, "private")
        }
        // Runs for the user's own messages and for the viewed chat too, so chat lists and open
        // flows still pick up the message.
        checkNewMessages()
    }

    private fun startPolling() {
        // A start command that arrives while the loop is running is ignored.
        if (pollingJob?.isActive == true) return
        pollingJob = scope.launch {
            while (isActive) {
                try {
                    checkNewMessages()
                } catch (e: Exception) {
                    Log.e(TAG, "同步消息失败", e)
                }
                delay(POLL_INTERVAL)
            }
        }
    }

    /**
     * 与服务器同步一次：会话列表（未读数、最后一条消息）和新消息，新消息写入本地库与已打开的消息流
     */
    private suspend fun checkNewMessages() = syncMutex.withLock {
        // Notifications are collected during the pass and posted at the end, after the badge total
        // is recomputed, so each one carries the new badge number.
        val pending = mutableListOf<PendingNotif>()
        // Read before the pass, while hasSynced becomes true only at its end, so nothing gathered
        // in the whole first pass is posted.
        val firstSync = !hasSynced

        // 私聊会话
        val chatResult = UserRepository.listChats()
        if (chatResult is Result.Success) {
            val localChats = repository.getAllLocalChatsIncludeHidden().associateBy { it.chatId }
            for (conv in chatResult.data) {
                // An open chat or a chat marked read is stored with 0 unread, whatever the server
                // reports.
                val viewed = conv.id == currentViewingChatId || conv.id in markedReadChats
                val unread = if (viewed) 0 else conv.unread_count
                val local = localChats[conv.id]
                if (local == null) {
                    repository.ensureChatExists(
                        LocalChat(
                            chatId = conv.id,
                            targetId = conv.target_id,
                            targetName = conv.target_name,
                            targetAvatar = conv.target_avatar,
                            lastMessage = conv.last_message,
                            lastTime = conv.last_time,
                            unreadCount = unread,
                            isMuted = conv.is_muted
                        )
                    )
                } else {
                    repository.syncUnreadCount(conv.id, unread)
                    // The preview is rewritten only when the text or time differ. Passing 0 keeps
                    // the unread count that was just synced.
                    if (local.lastMessage != conv.last_message || local.lastTime != conv.last_time) {
                        repository.updateChatLastMessage(conv.id, conv.last_message, conv.last_time, 0)
                    }
                }
                // 正在查看时服务器上的未读也同步清掉
                if (viewed && conv.unread_count > 0) com.example.chatapp.service.markChatAsReadAndSync(false, conv.id, this@MessagePollingService)
                // Notifies only when the server count is above the local count read before this
                // pass. For example, local 2 and server 3 notifies, while server 2 does not; a
                // chat new to the device compares against 0.
                if (!firstSync && !viewed && !conv.is_muted && conv.unread_count > (local?.unreadCount ?: 0)) {
                    pending.add(
                        PendingNotif(
                            conv.target_name, MessageFormat.formatPreview(conv.last_message), NotificationHelper.NotificationType.PRIVATE_MESSAGE,
                            chatId = conv.id, userId = conv.target_id
                        )
                    )
                }
            }
        }

        // 群聊会话
        val groupResult = UserRepository.listGroups()
        if (groupResult is Result.Success) {
            val localGroups = repository.getAllLocalGroups().associateBy { it.groupId }
            for (group in groupResult.data) {
                val viewed = group.id == currentViewingChatId || group.id in markedReadGroups
                // For an existing group, the value passed below is the target minus the stored
                // count. For example, stored 2 and server 5 passes 3, and stored 4 while viewed
                // passes -4.
                val unread = if (viewed) 0 else group.unread_count
                val local = localGroups[group.id]
                if (local == null) {
                    repository.ensureGroupChatExists(
                        LocalGroupChat(
                            groupId = group.id,
                            groupName = group.name,
                            groupAvatar = group.avatar,
                            lastMessage = group.last_message,
                            lastTime = group.last_time,
                            unreadCount = unread,
                            remark = group.remark,
                            memberCount = group.member_count,
                            isMuted = group.is_muted
                        )
                    )
                } else {
                    // 第四个参数是未读增量
                    repository.updateGroupChatLastMessage(group.id, group.last_message, group.last_time, unread - local.unreadCount)
                }
                if (viewed && group.unread_count > 0) com.example.chatapp.service.markChatAsReadAndSync(true, group.id, this@MessagePollingService)
                // Uses the same rise test as private chats; the title uses the group's remark when
                // one is set, otherwise its name.
                if (!firstSync && !viewed && !group.is_muted && group.unread_count > (local?.unreadCount ?: 0)) {
                    pending.add(
                        PendingNotif(
                            group.remark.ifEmpty { group.name }, MessageFormat.formatPreview(group.last_message, true),
                            NotificationHelper.NotificationType.GROUP_MESSAGE, groupId = group.id
                        )
                    )
                }
            }
        }

        // 新的好友申请（只通知一次）
        val requestResult = UserRepository.listFriendRequests()
        if (requestResult is Result.Success) {
            for (request in requestResult.data) {
                // The add runs before the firstSync test, so requests seen in the first pass are
                // recorded as notified and are never shown. After that, each new pending unread
                // request id is shown once.
                if (request.status != "pending" || request.is_read || !notifiedFriendRequests.add(request.id) || firstSync) continue
                pending.add(
                    PendingNotif(
                        "新的好友申请", request.sender_name + request.message.let { if (it.isEmpty()) "" else ": $it" },
                        NotificationHelper.NotificationType.FRIEND_REQUEST, userId = request.user_id
                    )
                )
            }
        }

        // 新私聊消息
        val syncResult = UserRepository.syncMessages(lastChatSyncTime)
        if (syncResult is Result.Success) {
            // The cursor below takes the send_time of the last element after this sort, so the
            // comparator's order decides where the next sync resumes.
            val messages = syncResult.data.messages.sortedWith(CheckNewMessagesChatDtoComparator<Any>())
            for ((chatId, list) in messages.groupBy { it.chat_id }) {
                // Messages are written to the database first; the flow merge then affects only
                // chats whose flow already exists.
                repository.deduplicateAndInsert(chatId, list)
                mergeMessagesToFlow(chatId, list.map { it.toLocalMessage(chatId) })
            }
            // An empty batch keeps the previous cursor instead of falling back to "", which would
            // sync from the start.
            lastChatSyncTime = messages.lastOrNull()?.send_time ?: lastChatSyncTime
        }

        // 新群聊消息
        val groupSyncResult = UserRepository.syncGroupMessages(lastGroupSyncTime)
        if (groupSyncResult is Result.Success) {
            val messages = groupSyncResult.data.messages.sortedWith(CheckNewMessagesGroupDtoComparator<Any>())
            for ((groupId, list) in messages.groupBy { it.group_id }) {
                repository.deduplicateAndInsert(groupId, list)
                mergeMessagesToFlow(groupId, list.map { it.toLocalMessage(groupId) })
            }
            lastGroupSyncTime = messages.lastOrNull()?.send_time ?: lastGroupSyncTime
        }

        // Set before the notifications are posted, so the next pass is no longer treated as the
        // first even if posting throws.
        hasSynced = true
        // Computed after every row of this pass is written, so the badge reflects this pass.
        val badge = updateBadgeCount()
        for (notif in pending) {
            NotificationHelper.showNotification(
                this,
                NotificationHelper.NotificationData(notif.title, notif.content, notif.type, notif.chatId, notif.groupId, notif.userId),
                badge
            )
        }
    }

    /**
     * 应用图标角标：私聊与群聊未读、待处理的申请之和（与 ChatApp 的轮询同一算法）
     */
    suspend fun updateBadgeCount(): Int {
        // Adds the unread counts of the chats and group chats from getAllLocalChats and
        // getAllLocalGroupChats to the server's unread friend-request count. For example, 3 + 4 +
        // 1 shows 8, and any total above 99 shows as 99.
        val total = repository.getAllLocalChats().sumOf { it.unreadCount } +
            repository.getAllLocalGroupChats().sumOf { it.unreadCount } + UserRepository.countUnreadFriendRequests()
        BadgeHelper.updateBadge(this, total)
        return total
    }

    /**
     * 刷新客服未读数并广播给界面
     */
    suspend fun refreshServiceChatUnreadCount() {
        // Broadcasts only on success; after an error the UI keeps its last count.
        val result = UserRepository.getServiceChatUnreadCount()
        if (result is Result.Success) {
            sendBroadcast(Intent(ACTION_SERVICE_CHAT_UNREAD_UPDATED).setPackage(packageName).putExtra("count", result.data))
        }
    }
}
