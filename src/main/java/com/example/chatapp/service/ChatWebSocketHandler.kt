/*
 * Receives WebSocket messages once registered with WebSocketManager, picks a handler by the
 * message type string and turns chat payloads into LocalMessage records, while other events go to
 * optional callbacks given at construction. Every handler first turns the data into a JSONObject,
 * whether it arrives as a JSONObject, a String or another object via toString, and logs rather
 * than rethrows any parsing failure. A new chat message is first pushed into
 * MessagePollingService's message flow on the main-thread scope, then saved on the IO scope, and
 * onNewMessage fires only after that save succeeds. Types not listed in onMessage are dropped
 * after the debug log.
 */
package com.example.chatapp.service

import android.content.Context
import android.util.Log
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.network.WSMessage
import com.example.chatapp.network.WSMessageHandler
import com.example.chatapp.network.WebSocketManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 聊天WebSocket消息处理器
 * 处理实时消息推送、群聊消息等
 * 
 * 架构说明：
 * - 收到 new_message 时，注入消息流 + 保存到数据库 + 通知 UI 刷新
 */
class ChatWebSocketHandler(
    private val context: Context,
    private val currentUserId: String,
    // 新消息回调：用于通知 UI 刷新
    private val onNewMessage: ((LocalMessage) -> Unit)? = null,
    // 会话更新回调：[chatId, unreadCount]
    private val onChatUpdate: ((String, Int) -> Unit)? = null,
    // 群聊更新回调：[groupId]
    private val onGroupUpdate: ((String) -> Unit)? = null,
    // 客服消息回调
    private val onServiceMessage: ((org.json.JSONObject) -> Unit)? = null,
    // 联系人在线状态更新回调：[userId, status]
    private val onOnlineStatus: ((String, String) -> Unit)? = null
) : WSMessageHandler {

    companion object {
        /**
         * register and unregister both use this one fixed key with WebSocketManager.
         */
        private const val HANDLER_KEY = "chat_handler"
    }

    private val repository = LocalMessageRepository.getInstance(context)
    /**
     * SupervisorJob keeps one failed insert coroutine from cancelling the other save coroutines
     * launched in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 主线程作用域，用于向消息流注入消息
    private val mainScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    /**
     * 注册处理器
     */
    fun register() {
        WebSocketManager.getInstance().registerHandler(HANDLER_KEY, this)
    }

    /**
     * 取消注册
     */
    fun unregister() {
        WebSocketManager.getInstance().unregisterHandler(HANDLER_KEY)
    }

    /**
     * Every handler is reached only through this method, and each catches its own exceptions, so
     * no parsing error is thrown back to the caller.
     */
    override fun onMessage(message: WSMessage) {
        Log.d("ChatWSHandler", "收到消息: type=${message.type}")
        when (message.type) {
            "new_message" -> {
                // A new_message is routed by its is_group flag, while a group_message always takes
                // the group path without checking that flag.
                if (getIsGroup(message)) {
                    handleNewGroupMessage(message)
                } else {
                    handleNewPrivateMessage(message)
                }
            }
            "group_message" -> handleNewGroupMessage(message)
            "chat_update" -> handleChatUpdate(message)
            "group_update" -> handleGroupUpdate(message)
            "message_sync" -> handleMessageSync(message)
            "service_message" -> handleServiceMessage(message)
            "online_status" -> handleOnlineStatus(message)
        }
    }

    /**
     * 从 WSMessage 的 data 中提取 is_group 标志
     */
    private fun getIsGroup(message: WSMessage): Boolean {
        // Null data, text that does not parse or a missing key all give false, so a malformed
        // new_message is handled as a private message; for example, the String {"is_group":true}
        // gives true.
        return try {
            val data = message.data ?: return false
            val json = when (data) {
                is org.json.JSONObject -> data
                is String -> org.json.JSONObject(data)
                else -> org.json.JSONObject(data.toString())
            }
            json.optBoolean("is_group", false)
        } catch (e: Exception) {
            false
        }
    }

    override fun onConnected() {
        Log.d("ChatWSHandler", "WebSocket已连接")
    }

    override fun onDisconnected(reason: String) {
        Log.d("ChatWSHandler", "WebSocket已断开: $reason")
    }

    /**
     * 处理新私聊消息
     */
    private fun handleNewPrivateMessage(message: WSMessage) {
        try {
            val data = message.data ?: return
            // A String must hold valid JSON object text or the constructor throws, and the outer
            // catch then drops the message.
            val json = when (data) {
                is org.json.JSONObject -> data
                is String -> org.json.JSONObject(data)
                else -> org.json.JSONObject(data.toString())
            }
            
            val senderId = json.optString("sender_id")
            val from = message.from

            // 通过 sender_id 或 from 判断是否是自己发送的消息
            val isSelf = senderId == currentUserId || from == currentUserId
            
            // isSelf is true if either id matches, for example sender_id "u2" with from "u1" when
            // currentUserId is "u1"; an absent sender_id becomes "", which matches only if
            // currentUserId is also empty.
            Log.d("ChatWSHandler", "私聊消息: senderId=$senderId, from=$from, currentUserId=$currentUserId, isSelf=$isSelf")
            
            // optString turns each absent field into an empty string and type into "text", so a
            // payload with no id still builds a record with an empty messageId.
            val localMessage = LocalMessage(
                messageId = json.optString("id"),
                chatId = json.optString("chat_id"),
                senderId = senderId,
                senderName = json.optString("sender_name"),
                senderAvatar = json.optString("sender_avatar"),
                content = json.optString("content"),
                type = json.optString("type", "text"),
                sendTime = json.optString("send_time"),
                isBurnAfterRead = json.optBoolean("is_burn_after_read", false),
                isSelf = isSelf,
                cardUserId = json.optString("card_user_id"),
                cardUserName = json.optString("card_user_name"),
                cardUserAvatar = json.optString("card_user_avatar")
            )
            
            // 1. 先注入消息流
            mainScope.launch {
                // Dispatchers.Main.immediate runs this at once if onMessage is already on the main
                // thread, before the insert is launched; otherwise the flow update and the insert
                // run concurrently.
                MessagePollingService.appendMessageToFlow(localMessage.chatId, localMessage)
            }
            
            // 2. 再异步持久化到数据库
            scope.launch {
                try {
                    // If this insert throws, the message has already reached the flow, but
                    // onNewMessage is skipped and the error is only logged.
                    repository.insertMessage(localMessage)
                    Log.d("ChatWSHandler", "私聊消息已保存: ${localMessage.messageId}, isSelf=$isSelf")
                    // The callback runs on an IO dispatcher thread, so a UI listener has to switch
                    // to the main thread itself.
                    onNewMessage?.invoke(localMessage)
                } catch (e: Exception) {
                    Log.e("ChatWSHandler", "数据库保存私聊消息失败", e)
                }
            }
        } catch (e: Exception) {
            Log.e("ChatWSHandler", "处理私聊消息失败", e)
        }
    }

    /**
     * 处理新群聊消息（new_message + is_group:true 或 group_message 类型）
     */
    private fun handleNewGroupMessage(message: WSMessage) {
        try {
            val data = message.data ?: return
            val json = when (data) {
                is org.json.JSONObject -> data
                is String -> org.json.JSONObject(data)
                else -> org.json.JSONObject(data.toString())
            }
            
            val senderId = json.optString("sender_id")
            val from = message.from

            // 通过 sender_id 或 from 判断是否是自己发送的消息
            val isSelf = senderId == currentUserId || from == currentUserId
            
            Log.d("ChatWSHandler", "群聊消息: senderId=$senderId, from=$from, currentUserId=$currentUserId, isSelf=$isSelf")
            
            // ifEmpty falls back to group_id only when chat_id is absent or empty; for example
            // {"group_id":"g7"} gives chatId "g7", and if both are missing chatId is "".
            val chatId = json.optString("chat_id").ifEmpty { json.optString("group_id") }
            val localMessage = LocalMessage(
                messageId = json.optString("id"),
                chatId = chatId,
                senderId = senderId,
                senderName = json.optString("sender_name"),
                senderAvatar = json.optString("sender_avatar"),
                content = json.optString("content"),
                type = json.optString("type", "text"),
                sendTime = json.optString("send_time"),
                isBurnAfterRead = json.optBoolean("is_burn_after_read", false),
                isSelf = isSelf,
                cardUserId = json.optString("card_user_id"),
                cardUserName = json.optString("card_user_name"),
                cardUserAvatar = json.optString("card_user_avatar")
            )
            
            // 1. 先注入消息流
            mainScope.launch {
                // The flow key is the same chatId that is saved, so the group_id fallback above
                // also decides which flow gets the message.
                MessagePollingService.appendMessageToFlow(localMessage.chatId, localMessage)
            }
            
            // 2. 再异步持久化到数据库
            scope.launch {
                try {
                    repository.insertMessage(localMessage)
                    Log.d("ChatWSHandler", "群聊消息已保存: ${localMessage.messageId}, isSelf=$isSelf")
                    onNewMessage?.invoke(localMessage)
                } catch (e: Exception) {
                    Log.e("ChatWSHandler", "数据库保存群聊消息失败", e)
                }
            }
        } catch (e: Exception) {
            Log.e("ChatWSHandler", "处理群聊消息失败", e)
        }
    }

    /**
     * 处理会话更新
     */
    private fun handleChatUpdate(message: WSMessage) {
        try {
            val data = message.data ?: return
            val json = when (data) {
                is org.json.JSONObject -> data
                is String -> org.json.JSONObject(data)
                else -> org.json.JSONObject(data.toString())
            }
            
            val chatId = json.optString("chat_id")
            // optInt returns 0 when unread_count is missing or cannot be read as a number, and
            // turns a numeric string such as "3" into 3.
            val unreadCount = json.optInt("unread_count", 0)
            
            // Unlike the new-message paths, this callback runs on whatever thread called
            // onMessage, with no scope switch.
            onChatUpdate?.invoke(chatId, unreadCount)
            Log.d("ChatWSHandler", "会话更新: chatId=$chatId, unread=$unreadCount")
        } catch (e: Exception) {
            Log.e("ChatWSHandler", "处理会话更新失败", e)
        }
    }

    /**
     * 处理群聊更新
     */
    private fun handleGroupUpdate(message: WSMessage) {
        try {
            val data = message.data ?: return
            val json = when (data) {
                is org.json.JSONObject -> data
                is String -> org.json.JSONObject(data)
                else -> org.json.JSONObject(data.toString())
            }
            
            // A missing group_id still invokes the callback, passing an empty string.
            val groupId = json.optString("group_id")
            onGroupUpdate?.invoke(groupId)
            Log.d("ChatWSHandler", "群聊更新: groupId=$groupId")
        } catch (e: Exception) {
            Log.e("ChatWSHandler", "处理群聊更新失败", e)
        }
    }

    /**
     * 处理消息同步通知
     */
    private fun handleMessageSync(message: WSMessage) {
        Log.d("ChatWSHandler", "收到消息同步通知")
    }

    /**
     * 处理客服消息（service_message）
     */
    private fun handleServiceMessage(message: WSMessage) {
        try {
            val data = message.data ?: return
            val json = when (data) {
                is org.json.JSONObject -> data
                is String -> org.json.JSONObject(data)
                else -> org.json.JSONObject(data.toString())
            }
            
            // The whole parsed object is passed on unchanged, so the callback reads its own
            // fields.
            onServiceMessage?.invoke(json)
            Log.d("ChatWSHandler", "客服消息更新")
        } catch (e: Exception) {
            Log.e("ChatWSHandler", "处理客服消息失败", e)
        }
    }

    /**
     * 处理联系人在线状态更新
     * type="online_status", data={user_id, status}
     */
    private fun handleOnlineStatus(message: WSMessage) {
        try {
            val data = message.data ?: return
            val json = when (data) {
                is org.json.JSONObject -> data
                is String -> org.json.JSONObject(data)
                else -> org.json.JSONObject(data.toString())
            }
            
            val userId = json.optString("user_id")
            val status = json.optString("status")
            Log.d("ChatWSHandler", "在线状态更新: user=$userId, status=$status")
            // user_id and status are passed on as raw strings, each empty if absent, with no check
            // on which status values are allowed.
            onOnlineStatus?.invoke(userId, status)
        } catch (e: Exception) {
            Log.e("ChatWSHandler", "处理在线状态失败", e)
        }
    }
}
