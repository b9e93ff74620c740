/*
 * Room access to group_chats, keyed by groupId, with pinned-first ordering and one update for
 * name, avatar, member count and remark. Rows with isHidden set drop out of getAllGroupChats but
 * stay in the IncludeHidden variant, the count and both unread sums. Last-message updates add
 * unreadDelta to the stored count, while clearUnreadCount and syncUnreadCount set it outright.
 */
package com.example.chatapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.chatapp.data.local.entity.LocalGroupChat

@Dao
interface GroupChatDao {

    /**
     * Pinned rows sort first, and among them the larger pinnedAt comes first. For unpinned rows
     * the second key is NULL, so updatedAt DESC alone orders them. Pinned rows at 5 and 9 list as
     * 9, then 5, then the unpinned rows by updatedAt.
     */
    @Query("SELECT * FROM group_chats WHERE isHidden = 0 ORDER BY CASE WHEN isPinned = 1 THEN 0 ELSE 1 END ASC, " +
            "CASE WHEN isPinned = 1 THEN pinnedAt ELSE NULL END DESC, " +
            "updatedAt DESC")
    suspend fun getAllGroupChats(): List<LocalGroupChat>

    @Query("SELECT * FROM group_chats ORDER BY CASE WHEN isPinned = 1 THEN 0 ELSE 1 END ASC, " +
            "CASE WHEN isPinned = 1 THEN pinnedAt ELSE NULL END DESC, " +
            "updatedAt DESC")
    suspend fun getAllGroupChatsIncludeHidden(): List<LocalGroupChat>

    @Query("SELECT * FROM group_chats WHERE groupId = :groupId")
    suspend fun getGroupChatById(groupId: String): LocalGroupChat?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroupChat(groupChat: LocalGroupChat)

    /**
     * IGNORE leaves conflicting stored rows untouched, so a batch keeps their local isMuted,
     * isHidden and unreadCount values. insertGroupChat's REPLACE overwrites the whole row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertGroupChats(groupChats: List<LocalGroupChat>)

    @Query("""
        UPDATE group_chats 
        SET lastMessage = :lastMessage, 
            lastTime = :lastTime,
            unreadCount = unreadCount + :unreadDelta
        WHERE groupId = :groupId
    """)
    suspend fun updateGroupChatLastMessage(groupId: String, lastMessage: String, lastTime: String, unreadDelta: Int)

    @Query("UPDATE group_chats SET isMuted = :isMuted WHERE groupId = :groupId")
    suspend fun updateGroupMute(groupId: String, isMuted: Boolean)

    @Query("UPDATE group_chats SET groupName = :groupName, groupAvatar = :groupAvatar, memberCount = :memberCount, remark = :remark WHERE groupId = :groupId")
    suspend fun updateGroupChatInfo(groupId: String, groupName: String, groupAvatar: String, memberCount: Int, remark: String)

    @Query("DELETE FROM group_chats WHERE groupId = :groupId")
    suspend fun deleteGroupChat(groupId: String)

    @Query("DELETE FROM group_chats")
    suspend fun deleteAllGroupChats()

    @Query("UPDATE group_chats SET isHidden = 1 WHERE groupId = :groupId")
    suspend fun hideGroupChat(groupId: String)

    @Query("SELECT COUNT(*) FROM group_chats")
    suspend fun getGroupChatCount(): Int

    @Query("UPDATE group_chats SET unreadCount = 0 WHERE groupId = :groupId")
    suspend fun clearUnreadCount(groupId: String)

    @Query("UPDATE group_chats SET unreadCount = :unreadCount WHERE groupId = :groupId")
    suspend fun syncUnreadCount(groupId: String, unreadCount: Int)

    /**
     * SUM over zero rows yields NULL, hence the nullable Int; null here means no rows matched.
     */
    @Query("SELECT SUM(unreadCount) FROM group_chats")
    suspend fun getTotalUnreadCount(): Int?

    @Query("SELECT SUM(unreadCount) FROM group_chats WHERE isMuted = 0")
    suspend fun getUnmutedTotalUnreadCount(): Int?
}
