/*
 * Converts chat messages to and from a JSON text form for sending over a WebSocket. fromJson
 * parses incoming text and toJson builds outgoing text, so a round trip keeps the same field
 * names.
 */
package com.example.chatapp.network

import android.util.Log
import org.json.JSONObject

/**
 * WebSocket 消息类型数据类
 */
data class WSMessage(
    val type: String,
    val data: Any? = null,
    val time: Long = System.currentTimeMillis(),
    val from: String? = null,
    val to: String? = null
) {
    companion object {
        /**
         * 通过JSON文本创建消息
         */
        fun fromJson(jsonStr: String): WSMessage? {
            // Bad JSON or a missing "type" throws here. The error is logged and null is returned,
            // so callers must handle null.
            return try {
                val json = JSONObject(jsonStr)
                // A missing "time" becomes the current time. An empty "from" or "to" becomes null,
                // the same as when it is absent.
                WSMessage(
                    type = json.getString("type"),
                    data = json.opt("data"),
                    time = json.optLong("time", System.currentTimeMillis()),
                    from = json.optString("from").takeIf { it.isNotEmpty() },
                    to = json.optString("to").takeIf { it.isNotEmpty() }
                )
            } catch (e: Exception) {
                Log.e("WSMessage", "解析消息失败: $jsonStr", e)
                null
            }
        }
    }

    /**
     * 将消息转换为JSON字符串
     */
    fun toJson(): String {
        val json = JSONObject()
        json.put("type", type)
        json.put("time", time)
        // Null fields are left out of the JSON, and fromJson turns them back into null.
        data?.let { json.put("data", it) }
        from?.let { json.put("from", it) }
        to?.let { json.put("to", it) }
        return json.toString()
    }
}
