/*
 * Room access to the messages table. getMessagesByChatId returns a Flow that Room emits again when
 * the table changes, while every other read is a one-shot suspend call. Deletion has two tiers:
 * markMessage(s)Deleted sets isDeleted, which hides rows from the Flow and from getMessagesByIds,
 * and the delete queries remove rows for good. The other updates each set one column for one
 * message id, covering local media paths, upload state, and the burned and recalled flags.
 */
package com.example.chatapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.chatapp.data.local.entity.LocalMessage
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {

    /**
     * id ASC breaks ties between equal timestamps, so messages keep a stable order across
     * emissions.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND isDeleted = 0 ORDER BY timestamp ASC, id ASC")
    fun getMessagesByChatId(chatId: String): Flow<List<LocalMessage>>

    /**
     * Unlike the Flow, this read includes rows with isDeleted set and has no id tie-breaker.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp ASC")
    suspend fun getMessagesByChatIdSync(chatId: String): List<LocalMessage>

    @Query("SELECT * FROM messages WHERE id = :messageId")
    suspend fun getMessageById(messageId: String): LocalMessage?

    @Query("SELECT COUNT(*) FROM messages WHERE id = :messageId")
    suspend fun countMessageById(messageId: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: LocalMessage)

    /**
     * IGNORE skips rows that conflict with stored ones and keeps their local paths and flags,
     * while insertMessage's REPLACE overwrites them.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMessages(messages: List<LocalMessage>)

    /**
     * An empty list expands to an empty IN clause, which SQLite accepts and which matches no rows.
     */
    @Query("SELECT * FROM messages WHERE id IN (:messageIds) AND isDeleted = 0")
    suspend fun getMessagesByIds(messageIds: List<String>): List<LocalMessage>

    @Query("UPDATE messages SET isDeleted = 1 WHERE id = :messageId")
    suspend fun markMessageDeleted(messageId: String)

    @Query("UPDATE messages SET isDeleted = 1 WHERE id IN (:messageIds)")
    suspend fun markMessagesDeleted(messageIds: List<String>)

    @Query("SELECT id FROM messages WHERE isDeleted = 1")
    suspend fun getDeletedMessageIds(): List<String>

    @Query("DELETE FROM messages WHERE id = :messageId")
    suspend fun deleteMessageById(messageId: String)

    @Query("DELETE FROM messages WHERE id IN (:messageIds)")
    suspend fun deleteMessagesByIds(messageIds: List<String>)

    @Query("DELETE FROM messages WHERE chatId = :chatId")
    suspend fun deleteMessagesByChatId(chatId: String)

    @Query("DELETE FROM messages")
    suspend fun deleteAllMessages()

    /**
     * timestamp DESC with LIMIT 1 returns the newest row, or null when the chat has no messages.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastMessageByChatId(chatId: String): LocalMessage?

    @Query("UPDATE messages SET localImagePath = :localImagePath WHERE id = :messageId")
    suspend fun updateLocalImagePath(messageId: String, localImagePath: String)

    @Query("UPDATE messages SET localVideoPath = :localVideoPath WHERE id = :messageId")
    suspend fun updateLocalVideoPath(messageId: String, localVideoPath: String)

    /**
     * A video message's content starts with its URL; only rows with a downloaded copy match.
     */
    @Query("SELECT localVideoPath FROM messages WHERE substr(content, 1, length(:url)) = :url AND localVideoPath != '' LIMIT 1")
    suspend fun getLocalVideoPathByUrl(url: String): String?

    @Query("UPDATE messages SET localVoicePath = :localVoicePath WHERE id = :messageId")
    suspend fun updateLocalVoicePath(messageId: String, localVoicePath: String)

    @Query("SELECT COUNT(*) FROM messages")
    suspend fun countAllMessages(): Int

    @Query("SELECT DISTINCT chatId FROM messages")
    suspend fun getAllChatIds(): List<String>

    @Query("SELECT COUNT(DISTINCT chatId) FROM messages")
    suspend fun getChatCount(): Int

    @Query("UPDATE messages SET uploadStatus = :status WHERE id = :messageId")
    suspend fun updateMessageUploadStatus(messageId: String, status: String)

    @Query("UPDATE messages SET uploadProgress = :progress WHERE id = :messageId")
    suspend fun updateMessageUploadProgress(messageId: String, progress: Float)

    /**
     * COALESCE stores an empty string when reason is null, so this call never leaves
     * uploadFailReason NULL.
     */
    @Query("UPDATE messages SET uploadStatus = 'failed', uploadFailReason = COALESCE(:reason, '') WHERE id = :messageId")
    suspend fun updateMessageUploadFailed(messageId: String, reason: String?)

    @Query("UPDATE messages SET isBurned = :isBurned WHERE id = :messageId")
    suspend fun updateMessageBurned(messageId: String, isBurned: Boolean)

    @Query("UPDATE messages SET isRecalled = :isRecalled WHERE id = :messageId")
    suspend fun updateMessageRecalled(messageId: String, isRecalled: Boolean)
}
