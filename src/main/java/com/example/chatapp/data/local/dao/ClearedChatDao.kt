/*
 * Room access to cleared_chats, one row per chatId. Both insert paths use REPLACE, so clearing a
 * chat again overwrites its earlier clearedAt. getAllClearedChatIds returns only the keys.
 */
package com.example.chatapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.chatapp.data.local.entity.ClearedChat

@Dao
interface ClearedChatDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClearedChat(clearedChat: ClearedChat)

    @Query("SELECT * FROM cleared_chats")
    suspend fun getAllClearedChats(): List<ClearedChat>

    @Query("SELECT chatId FROM cleared_chats")
    suspend fun getAllClearedChatIds(): List<String>

    @Query("DELETE FROM cleared_chats WHERE chatId = :chatId")
    suspend fun deleteClearedChat(chatId: String)

    @Query("DELETE FROM cleared_chats")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(clearedChats: List<ClearedChat>)
}
