/*
 * Keeps one process-wide WebSocket connection to the chat server over OkHttp and passes incoming
 * messages to WSMessageHandler subscribers, which are stored by key. connect builds the socket
 * address and installs a listener whose callbacks drive the shared isConnected and isConnecting
 * flags. onOpen starts a 10-second heartbeat loop and a 15-second ping check. onClosed and
 * onFailure stop both loops, notify the handlers and schedule a reconnect with a growing delay.
 * disconnect clears the webSocket field, and the reconnect path reads a null field as the sign to
 * stay offline.
 */
package com.example.chatapp.network

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * WebSocket实时通信管理器
 * 只负责基础连接管理、消息分发、消息发送、心跳维护、自动重连
 * 不包含任何业务逻辑，所有业务逻辑由订阅者自行实现
 */
class WebSocketManager private constructor() {
    companion object {
        /**
         * Volatile lets the unlocked first read in getInstance see an instance that is fully set,
         * so double-checked locking creates at most one manager.
         */
        @Volatile
        private var instance: WebSocketManager? = null
        // 消息类型常量
        const val MSG_NEW_MESSAGE = "new_message"
        const val MSG_GROUP_MESSAGE = "group_message"
        const val MSG_SERVICE_MESSAGE = "service_message"
        const val MSG_TYPING = "typing"
        const val MSG_ONLINE_STATUS = "online_status"
        const val MSG_GROUP_UPDATE = "group_update"
        const val MSG_MESSAGE_SYNC = "message_sync"
        const val MSG_CHAT_UPDATE = "chat_update"
        /**
         * Only the heartbeat loop sends this type. handleMessage has no branch for it, so a
         * heartbeat received from the server falls to the unknown-type branch and is forwarded to
         * handlers.
         */
        const val MSG_HEARTBEAT = "heartbeat"
        const val MSG_HEARTBEAT_ACK = "heartbeat_ack"

        fun getInstance(): WebSocketManager {
            return instance ?: synchronized(this) {
                instance ?: WebSocketManager().also { instance = it }
            }
        }
    }

    // OkHttp客户端
    private val client = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .build()

    // WebSocket实例
    private var webSocket: WebSocket? = null

    // 连接状态
    private val isConnected = AtomicBoolean(false)

    // 连接中的标志，防止重复连接
    private val isConnecting = AtomicBoolean(false)

    private val userID = AtomicBoolean(false)

    /**
     * The reconnect paths require a non-empty userId, so they do nothing until connect has stored
     * one.
     */
    private var userId: String = ""
    private var authToken: String = ""

    // 消息处理器集合：使用并发集合避免遍历/增删时修改冲突
    private val handlers = java.util.concurrent.ConcurrentHashMap<String, WSMessageHandler>()

    // 协程作用域，使用SupervisorJob，单个子协程失败不影响其他协程
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 重连延迟（毫秒），逐步增加到最大值
    private var reconnectDelay = 300L
    /**
     * Upper bound applied by scheduleReconnect after each 1.5x growth step.
     */
    private var maxReconnectDelay = 5000L

    // 心跳任务
    private var heartbeatJob: Job? = null

    // 连接检查任务
    private var connectionCheckJob: Job? = null

    /**
     * 连接WebSocket服务器
     * @param userID 用户ID
     * @param token 登录Token
     * @param serverUrl 服务器地址，格式: ws://host:port 或 https://host
     */
    fun connect(userID: String, token: String, serverUrl: String) {
        // 防止重复连接
        if (isConnected.get() || !isConnecting.compareAndSet(false, true)) {
            // A second call made while connecting is ignored, even if it carries new credentials. The
            // check sets the flag before the socket is created, so every listener callback can clear it.
            Log.d("WebSocket", "已连接或正在连接中")
            return
        }

        this.userId = userID
        this.authToken = token

        // 构建WebSocket地址
        // An http(s) address becomes ws(s); a ws(s) address stays as it is.
        val wsServerUrl = serverUrl
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        val wsUrl = "${wsServerUrl.removeSuffix("/")}/ws/connect?user_id=$userID&token=$token"

        // 日志中不输出查询参数，避免泄露Token
        Log.d("WebSocket", "正在连接: ${wsUrl.substringBefore("?")}")

        // 创建请求
        val request = Request.Builder()
            .url(wsUrl)
            .build()

        // 创建WebSocket
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            // OkHttp calls this on its own thread. isConnected must be set before the two loops
            // start, because each loop runs only while that flag is true and would exit at once
            // otherwise.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d("WebSocket", "连接成功")
                isConnected.set(true)
                isConnecting.set(false)
                // A connection that later drops waits 1000 ms for its first reconnect, then 1500
                // ms, and so on.
                reconnectDelay = 1000L  // 连接成功后重置延迟

                // 启动心跳
                startHeartbeat()
                // 启动连接健康检查
                startConnectionCheck()

                notifyHandlers { it.onConnected() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d("WebSocket", "收到消息: $text")
                // If fromJson returns null, the frame is dropped without reaching any handler.
                val message = WSMessage.fromJson(text)
                message?.let { handleMessage(it) }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary frames are decoded as UTF-8 and handled exactly like text frames.
                onMessage(webSocket, bytes.utf8())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("WebSocket", "正在关闭: code=$code, reason=$reason")
                // Answering the server's close with code 1000 completes the closing handshake, so
                // onClosed follows and runs the cleanup and reconnect.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("WebSocket", "连接关闭: code=$code, reason=$reason")
                // Ignores callbacks from an outdated socket. After a reconnect has replaced the
                // field, a late close from the old socket returns here without touching the flags.
                // After disconnect() has nulled the field, the cleanup below still runs, but
                // scheduleReconnect refuses to act.
                if (this@WebSocketManager.webSocket.let { it != null && it !== webSocket }) return
                isConnected.set(false)
                isConnecting.set(false)
                stopHeartbeat()
                stopConnectionCheck()
                notifyHandlers { it.onDisconnected(reason) }

                // 连接关闭后触发重连
                scheduleReconnect()
            }

            // Covers both a failed handshake and a broken live connection. The message falls back
            // to a fixed text when the throwable has none.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("WebSocket", "连接失败: ${t.message}", t)
                if (this@WebSocketManager.webSocket.let { it != null && it !== webSocket }) return
                isConnected.set(false)
                isConnecting.set(false)
                stopHeartbeat()
                stopConnectionCheck()
                notifyHandlers { it.onDisconnected(t.message ?: "未知错误") }

                // 连接失败触发重连
                scheduleReconnect()
            }
        })
    }

    /**
     * 主动断开连接
     */
    fun disconnect() {
        // Nulling the field after close is what stops scheduleReconnect from reopening the
        // connection once this close completes.
        webSocket?.close(1000, "用户主动断开")
        webSocket = null
        isConnected.set(false)
        isConnecting.set(false)
        stopHeartbeat()
        stopConnectionCheck()
    }

    /**
     * 检查是否在线
     */
    fun isOnline(): Boolean = isConnected.get()

    /**
     * 立即重连（网络恢复时调用）
     */
    fun reconnectNow() {
        // Skipped while a connect is in progress or already open, so repeated network callbacks
        // cannot start parallel connects.
        if (!isConnecting.get() && !isConnected.get() && userId.isNotEmpty()) {
            reconnectDelay = 300L  // 重置重连延迟
            // Reconnects use the one server setting (ApiClient.baseUrl), not the serverUrl last passed to connect.
            connect(userId, authToken, ApiClient.baseUrl)
        }
    }

    /**
     * 网络状态变化回调
     * @param available 网络是否可用
     */
    fun onNetworkChanged(available: Boolean) {
        // A loss of network does nothing here. The socket's own failure callback handles the drop.
        if (available && !isConnected.get() && !isConnecting.get()) {
            Log.d("WebSocket", "网络恢复，立即重连")
            reconnectNow()
        }
    }

    /**
     * 发送消息到服务器
     * @param message 要发送的消息
     * @return 是否发送成功（仅代表消息已送入发送队列，不代表服务器是否收到）
     */
    fun sendMessage(message: WSMessage): Boolean {
        if (!isConnected.get()) {
            Log.w("WebSocket", "未连接，无法发送消息")
            return false
        }

        val json = message.toJson()
        Log.d("WebSocket", "发送消息: $json")
        // Returns false when no socket exists, or when OkHttp refuses to enqueue because the
        // socket is closing, closed or failed.
        return webSocket?.send(json) ?: false
    }

    /**
     * 注册消息处理器
     * @param key 处理器唯一标识
     * @param handler 消息处理器
     */
    fun registerHandler(key: String, handler: WSMessageHandler) {
        // Registering an existing key replaces the earlier handler.
        handlers[key] = handler
    }

    /**
     * 取消注册消息处理器
     * @param key 处理器唯一标识
     */
    fun unregisterHandler(key: String) {
        // Removing a key that is not registered has no effect.
        handlers.remove(key)
    }

    /**
     * 处理收到的消息
     */
    private fun handleMessage(message: WSMessage) {
        // Every type except heartbeat_ack reaches the handlers' onMessage. The branches differ
        // only in their log text.
        when (message.type) {
            MSG_NEW_MESSAGE -> {
                Log.d("WebSocket", "收到新私聊消息")
                notifyHandlers { listener -> listener.onMessage(message) }
            }
            MSG_GROUP_MESSAGE -> {
                Log.d("WebSocket", "收到新群聊消息")
                notifyHandlers { listener -> listener.onMessage(message) }
            }
            MSG_SERVICE_MESSAGE -> {
                Log.d("WebSocket", "收到客服消息")
                notifyHandlers { listener -> listener.onMessage(message) }
            }
            MSG_CHAT_UPDATE -> {
                Log.d("WebSocket", "收到会话更新")
                notifyHandlers { listener -> listener.onMessage(message) }
            }
            MSG_MESSAGE_SYNC -> {
                Log.d("WebSocket", "收到消息同步")
                notifyHandlers { listener -> listener.onMessage(message) }
            }
            MSG_TYPING -> {
                Log.d("WebSocket", "收到正在输入通知")
                notifyHandlers { listener -> listener.onMessage(message) }
            }
            MSG_ONLINE_STATUS -> {
                Log.d("WebSocket", "收到在线状态更新")
                notifyHandlers { listener -> listener.onMessage(message) }
            }
            MSG_GROUP_UPDATE -> {
                Log.d("WebSocket", "收到群聊更新")
                notifyHandlers { listener -> listener.onMessage(message) }
            }
            MSG_HEARTBEAT_ACK -> {
                Log.d("WebSocket", "收到心跳响应")
            }
            else -> {
                Log.d("WebSocket", "收到未知类型消息: ${message.type}")
                // 所有未知类型都通知处理器，由订阅者自行判断
                notifyHandlers { listener -> listener.onMessage(message) }
            }
        }
    }

    /**
     * 通知所有处理器安全执行
     */
    private fun notifyHandlers(action: (WSMessageHandler) -> Unit) {
        // Runs on the caller's thread, usually OkHttp's listener thread. The map's weakly
        // consistent iteration means a handler added or removed during dispatch may or may not be
        // called, without raising ConcurrentModificationException. Catching per handler keeps one
        // throwing handler from blocking the rest.
        handlers.values.forEach { handler ->
            try {
                action(handler)
            } catch (e: Exception) {
                Log.e("WebSocket", "处理器异常", e)
            }
        }
    }

    /**
     * 启动心跳
     */
    private fun startHeartbeat() {
        // Cancelling any earlier loop first keeps a repeated onOpen from leaving two heartbeat
        // loops running.
        stopHeartbeat()
        heartbeatJob = scope.launch {
            while (isConnected.get()) {
                // The first heartbeat goes out 10 s after opening. Once the flag clears, the loop
                // ends after its current wait or on cancellation.
                delay(10000)
                // 只有在线状态才发送心跳
                if (isConnected.get()) {
                    sendMessage(WSMessage(type = MSG_HEARTBEAT, time = System.currentTimeMillis()))
                }
            }
        }
    }

    /**
     * 停止心跳
     */
    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * 安排重连
     * 采用指数退避策略，每次延迟增加50%，上限5秒
     */
    private fun scheduleReconnect() {
        // A null webSocket means disconnect() was called, so no reconnect is scheduled.
        if (!isConnecting.get() && !isConnected.get() && userId.isNotEmpty() && webSocket != null) {
            scope.launch {
                delay(reconnectDelay)
                // 指数退避
                reconnectDelay = (reconnectDelay * 1.5).toLong().coerceAtMost(maxReconnectDelay)
                // The logged value is the next delay, not the one just waited.
                Log.d("WebSocket", "尝试重连，延迟: ${reconnectDelay}ms")
                // If this attempt fails, onFailure calls scheduleReconnect again, so attempts keep
                // repeating with longer waits until one opens.
                connect(userId, authToken, ApiClient.baseUrl)
            }
        }
    }

    /**
     * 启动连接健康检查
     * 每15秒发送一次ping，确保连接正常
     */
    private fun startConnectionCheck() {
        stopConnectionCheck()
        connectionCheckJob = scope.launch {
            while (isConnected.get()) {
                // Uses a 15 s period, separate from the 10 s heartbeat, and sends type "ping"
                // through the same sendMessage path.
                delay(15000)
                // 只有在线状态才检查连接
                if (isConnected.get()) {
                    // 发送ping保持连接
                    val pingMessage = WSMessage(type = "ping", time = System.currentTimeMillis())
                    if (!sendMessage(pingMessage)) {
                        Log.w("WebSocket", "连接检查失败，触发重连")
                        // The close handshake ends in onClosed or onFailure, whose cleanup then
                        // schedules the reconnect.
                        webSocket?.close(1000, "连接检查失败")
                    }
                }
            }
        }
    }

    /**
     * 停止连接检查
     */
    private fun stopConnectionCheck() {
        // Cancelling makes the loop leave at its current delay instead of waiting for the
        // isConnected check.
        connectionCheckJob?.cancel()
        connectionCheckJob = null
    }
}
