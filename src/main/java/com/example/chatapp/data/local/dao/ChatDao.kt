/*
 * Room access to the chats table through suspend functions, for use from coroutines. getAllChats
 * leaves out rows with isHidden set, while the IncludeHidden variant, the count and the unread
 * sums cover every row. targetId is not the key, so updates and deletes matched on it may touch
 * several rows.
 */
package com.example.chatapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.chatapp.data.local.entity.LocalChat

@Dao
interface ChatDao {

    /**
     * lastTime is a String column, so DESC sorts by text, which follows time order only if every
     * value has the same fixed-width format.
     */
    @Query("SELECT * FROM chats WHERE isHidden = 0 ORDER BY lastTime DESC")
    suspend fun getAllChats(): List<LocalChat>

    @Query("UPDATE chats SET targetName = :targetName WHERE targetId = :targetId")
    suspend fun updateChatTargetNameByTargetId(targetId: String, targetName: String)

    @Query("UPDATE chats SET targetName = :targetName, targetAvatar = :targetAvatar WHERE targetId = :targetId")
    suspend fun updateChatTargetInfoByTargetId(targetId: String, targetName: String, targetAvatar: String)

    @Query("SELECT * FROM chats ORDER BY lastTime DESC")
    suspend fun getAllChatsIncludeHidden(): List<LocalChat>

    @Query("SELECT * FROM chats WHERE chatId = :chatId")
    suspend fun getChatById(chatId: String): LocalChat?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChat(chat: LocalChat)

    /**
     * IGNORE keeps any stored row whose key conflicts, while insertChat's REPLACE overwrites the
     * whole row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertChats(chats: List<LocalChat>)

    /**
     * unreadDelta is added to the stored count, so 3 plus a delta of 1 gives 4, and a delta of 0
     * updates the preview without changing the count.
     */
    @Query("""
        UPDATE chats
        SET lastMessage = :lastMessage,
            lastTime = :lastTime,
            unreadCount = unreadCount + :unreadDelta
        WHERE chatId = :chatId
    """)
    suspend fun updateChatLastMessage(chatId: String, lastMessage: String, lastTime: String, unreadDelta: Int)

    @Query("UPDATE chats SET isMuted = :isMuted WHERE chatId = :chatId")
    suspend fun updateChatMute(chatId: String, isMuted: Boolean)

    @Query("DELETE FROM chats WHERE chatId = :chatId")
    suspend fun deleteChat(chatId: String)

    @Query("DELETE FROM chats WHERE targetId = :targetId")
    suspend fun deleteChatByTargetId(targetId: String)

    @Query("DELETE FROM chats")
    suspend fun deleteAllChats()

    @Query("UPDATE chats SET isHidden = 1 WHERE chatId = :chatId")
    suspend fun hideChat(chatId: String)

    @Query("SELECT COUNT(*) FROM chats")
    suspend fun getChatCount(): Int

    @Query("UPDATE chats SET unreadCount = 0 WHERE chatId = :chatId")
    suspend fun clearUnreadCount(chatId: String)

    @Query("UPDATE chats SET unreadCount = :unreadCount WHERE chatId = :chatId")
    suspend fun syncUnreadCount(chatId: String, unreadCount: Int)

    /**
     * Without an ORDER BY, LIMIT 1 picks an unspecified row when several chats share the targetId.
     */
    @Query("SELECT chatId FROM chats WHERE targetId = :targetId LIMIT 1")
    suspend fun getChatIdByTargetId(targetId: String): String?

    @Query("SELECT SUM(unreadCount) FROM chats")
    suspend fun getTotalUnreadCount(): Int?

    @Query("SELECT SUM(unreadCount) FROM chats WHERE isMuted = 0")
    suspend fun getUnmutedTotalUnreadCount(): Int?
}
