package com.example.chatapp.network

/**
 * WebSocket消息处理接口
 */
interface WSMessageHandler {
    /**
     * 收到消息回调
     */
    fun onMessage(message: WSMessage)

    /**
     * 连接成功回调
     */
    fun onConnected()

    /**
     * 连接断开回调
     */
    fun onDisconnected(reason: String)
}
