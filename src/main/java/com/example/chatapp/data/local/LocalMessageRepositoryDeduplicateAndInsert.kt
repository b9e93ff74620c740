/*
 * Turns server chat or group message DTOs for one chat into local rows in ascending send-time
 * order, drops those at or before the chat's baseline, those whose IDs were deleted locally and
 * those already stored unchanged, and writes the rest one by one. Existing rows are loaded once
 * and keyed by ID, so each incoming message costs a map lookup rather than a query. Voice messages
 * that get written also start a detached background download of their audio.
 */
package com.example.chatapp.data.local

import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.GroupMessageDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 同步本地数据库消息时的去重与插入。
 *
 * 去重：发送时间不晚于 baseline 的消息不重新插入
 * 去重：deletedMessageIds 中的 ID 不重新插入（防止本地已删除消息复活）
 * 去重策略：
 * - 本地已有同 ID 消息时，仅当撤回状态、阅后即焚标记或内容变化时才覆盖，并保留本地已焚状态。
 */
internal suspend fun LocalMessageRepository.deduplicateAndInsert(
    chatId: String,
    serverMessages: List<Any>
): Int = withContext(Dispatchers.IO) {
    // 转换为本地消息（type-safe）
    val localMessages = serverMessages.mapNotNull { msg ->
        when (msg) {
            is ChatMessageDTO -> msg.toLocalMessage(chatId)
            is GroupMessageDTO -> msg.toLocalMessage(chatId)
            else -> null
        }
    }.sortedBy { it.sendTime }

    // 一次性获取该会话的所有本地消息
    val existingMessages = messageDao.getMessagesByChatIdSync(chatId)
    // If several rows share an ID, associateBy keeps the last one, and that row decides both
    // whether to overwrite and which isBurned value is carried over.
    val existingIds = existingMessages.associateBy { it.messageId }

    // 获取本地已删除的消息 ID，防止重新插入
    val deletedIds = messageDao.getDeletedMessageIds().toSet()

    // A null baseline turns the time cutoff off; with a baseline of 1000, a message sent at 1000
    // is dropped and one sent at 1001 is kept.
    val baseline = getBaselineTime(chatId)
    val messagesToInsert = localMessages.filter { newMsg ->
        // 不晚于 baseline 的消息不插入
        if (baseline != null && newMsg.sendTime <= baseline) {
            false
        } else if (deletedIds.contains(newMsg.messageId)) {
            // 本地已删除，不重新插入（防止复活）
            false
        } else {
            // A stored row that differs only in other fields, such as sender name or avatar,
            // counts as unchanged and is skipped.
            val existing = existingIds[newMsg.messageId]
            when {
                existing == null -> true
                // 撤回/阅后即焚/内容变化 → 强制覆盖
                existing.isRecalled != newMsg.isRecalled -> true
                existing.isBurnAfterRead != newMsg.isBurnAfterRead -> true
                existing.content != newMsg.content -> true
                // 已在本地数据库中且无变化，不再覆盖
                else -> false
            }
        }
    }.map { newMsg ->
        // 保留本地已焚状态
        existingIds[newMsg.messageId]?.let { newMsg.copy(isBurned = it.isBurned) } ?: newMsg
    }

    if (messagesToInsert.isNotEmpty()) {
        // insertMessage replaces, so a changed row is really overwritten (insertMessages would ignore it).
        messagesToInsert.forEach { messageDao.insertMessage(it) }
        // 异步下载语音文件到本地
        val voiceMessages = messagesToInsert.filter { it.type == "voice" }
        for (msg in voiceMessages) {
            // The audio URL is the part before the first "|", so "a.m4a|12" gives "a.m4a" and
            // content with no "|" is used whole.
            val audioUrl = msg.content.split("|").getOrNull(0).orEmpty()
            if (audioUrl.isNotEmpty()) {
                // The new scope is not tied to the caller, so the count returns before downloads
                // finish and cancelling the caller leaves them running.
                CoroutineScope(Dispatchers.IO).launch {
                    downloadVoiceIfNeeded(msg.messageId, audioUrl)
                }
            }
        }
    }

    // The count covers overwritten rows as well as new ones.
    messagesToInsert.size
}
